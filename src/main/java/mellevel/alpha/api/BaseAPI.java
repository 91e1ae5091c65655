/*
 * Subclasses build their parameters in call() and pass them to post(). A failure inside a
 * subclass's onResponse, such as a missing key, takes the same path as an unparsable body: the
 * exception is tracked, then reported through onError with its message. The token header is read
 * when Volley builds the request's headers, not when post() runs.
 */
package mellevel.alpha.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import mellevel.alpha.app.MyApplication;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the server: a form POST through the request queue, carrying the account's token.
 * A JSON answer goes to onResponse; an answer that is not, and a server's refusal, reach onError
 * with the server's message; a failed transport reaches onVolleyError.
 */
public abstract class BaseAPI {

    public interface ApiListener {
        void onSuccessful();

        void onParsedData(Object parsedData);

        void onError(String error);

        void onVolleyError(VolleyError error);
    }

    /**
     * The listener may stay null: post()'s handlers and the named subclasses check for it, so data
     * is still stored and errors are only tracked.
     */
    protected ApiListener apiListener;

    public void setApiListener(ApiListener apiListener) {
        this.apiListener = apiListener;
    }

    public abstract void call();

    /**
     * Stores what the answer brings and tells the listener.
     */
    protected abstract void onResponse(JSONObject response) throws JSONException;

    protected void post(String url, final Map<String, String> params) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    BaseAPI.this.onResponse(new JSONObject(response));
                } catch (JSONException e) {
                    MyApplication.getInstance().trackException(e);
                    if (apiListener != null) apiListener.onError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no listener there is no one to tell, so the error body is not parsed at
                // all.
                if (apiListener == null) return;
                NetworkResponse response = error.networkResponse;
                String message = null;
                if (response != null) {
                    try {
                        // For example, an error answer whose body is {"message": "Invalid code"}
                        // becomes onError("Invalid code"). A body that is not JSON, or that lacks
                        // "message", leaves message null.
                        message = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).getString("message");
                    } catch (JSONException e) {
                        MyApplication.getInstance().trackException(e);
                    }
                }
                if (message != null) apiListener.onError(message);
                else apiListener.onVolleyError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = MyApplication.getInstance().getAccountUtil().getAuthToken();
                // Before sign-in there is no token, as for the code request and for registration,
                // so those requests go out without the header.
                if (token != null) headers.put("Authorization", "Token " + token);
                return headers;
            }
        };
        MyApplication.getInstance().addToRequestQueue(request);
    }
}
