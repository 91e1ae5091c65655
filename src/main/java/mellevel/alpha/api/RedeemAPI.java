/*
 * The redeem type, number and amount are sent as form fields built once in the constructor. On
 * success the new wallet is stored before the whole answer, message included, goes to
 * onParsedData.
 */
package mellevel.alpha.api;

import android.content.Context;

import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems an amount of the wallet to a mobile number; the server's answer, a refusal too, carries
 * a message and the wallet.
 */
public class RedeemAPI extends BaseAPI {
    private final Map<String, String> params = new HashMap<>();

    public RedeemAPI(Context context, int type, String mobileNumber, int amount) {
        // type and amount are sent as decimal strings; for example, 100 becomes "100".
        params.put("type", type + "");
        params.put("mobile", mobileNumber);
        params.put("amount", amount + "");
    }

    @Override
    public void call() {
        post(EndPoints.REDEEM_API, params);
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        MyApplication.getInstance().getPrefManager().setWalletAmount((float) response.getDouble("wallet"));
        if (apiListener != null) apiListener.onParsedData(response);
    }
}
