package mellevel.alpha.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Hands each token refresh to RegistrationIntentService, so token work runs off the main thread.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDListenerService";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Start service to get new token and register with server
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
