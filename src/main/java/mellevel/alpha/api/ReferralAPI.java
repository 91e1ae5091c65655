/*
 * The request is an empty form, with the user identified by the token header. Both answer strings
 * are stored before success is reported. If referral_message is missing, the code has already been
 * stored and the listener gets onError.
 */
package mellevel.alpha.api;

import android.content.Context;

import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.util.PrefManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user's referral code and message.
 */
public class ReferralAPI extends BaseAPI {

    public ReferralAPI(Context context) {
    }

    @Override
    public void call() {
        post(EndPoints.REFERRAL_API, new HashMap<String, String>());
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        prefManager.setReferralCode(response.getString("referral_code"));
        prefManager.setReferralMessage(response.getString("referral_message"));
        if (apiListener != null) apiListener.onSuccessful();
    }
}
