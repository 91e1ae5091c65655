/*
 * The token given to the constructor is posted as the gcm_token field. The answer's body is
 * ignored, and only success or failure reaches the listener.
 */
package mellevel.alpha.api;

import mellevel.alpha.app.EndPoints;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hands the user's FCM token to the server.
 */
public class RegisterGcmAPI extends BaseAPI {
    private final Map<String, String> params = new HashMap<>();

    public RegisterGcmAPI(String token) {
        params.put("gcm_token", token);
    }

    @Override
    public void call() {
        post(EndPoints.REGISTER_GCM_TOKEN, params);
    }

    @Override
    protected void onResponse(JSONObject response) {
        if (apiListener != null) apiListener.onSuccessful();
    }
}
