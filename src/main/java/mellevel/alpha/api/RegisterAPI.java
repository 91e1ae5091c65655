/*
 * The mobile number, referrer code and push token are read from preferences when the object is
 * constructed, so LoginActivity must have stored the number first; they are posted together with
 * the code.
 */
package mellevel.alpha.api;

import android.content.Context;

import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.util.PrefManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the stored mobile number in with the code the server sent to it; the answer's token
 * goes to a new account, and the referral code and message to preferences.
 */
public class RegisterAPI extends BaseAPI {
    private final Map<String, String> params = new HashMap<>();

    public RegisterAPI(Context context, String verificationCode) {
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        params.put("mobile", prefManager.getMobileNumber());
        params.put("code", verificationCode);
        params.put("referrer_code", prefManager.getReferrerCode());
        params.put("gcm_token", prefManager.getGcmToken());
    }

    @Override
    public void call() {
        post(EndPoints.REGISTER_API, params);
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        prefManager.setReferralCode(response.getString("referral_code"));
        prefManager.setReferralMessage(response.getString("referral_message"));
        // Preferences are written before the account is added, because adding it is what lets
        // LoginActivity open Home. The mobile number that was sent becomes the account's name.
        MyApplication.getInstance().getAccountUtil().addAccount(params.get("mobile"), response.getString("token"));
        if (apiListener != null) apiListener.onSuccessful();
    }
}
