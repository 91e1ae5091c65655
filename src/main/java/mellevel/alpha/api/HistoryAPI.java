/*
 * The request is an empty form, and the user is identified by BaseAPI's token header. An answer
 * without "transactions" reaches the listener as onError.
 */
package mellevel.alpha.api;

import mellevel.alpha.app.EndPoints;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user's wallet transactions, handed on as a JSONArray.
 */
public class HistoryAPI extends BaseAPI {

    @Override
    public void call() {
        post(EndPoints.HISTORY_API, new HashMap<String, String>());
    }

    @Override
    protected void onResponse(JSONObject response) throws org.json.JSONException {
        if (apiListener != null) apiListener.onParsedData(response.getJSONArray("transactions"));
    }
}
