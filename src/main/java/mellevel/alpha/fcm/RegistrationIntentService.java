package mellevel.alpha.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import mellevel.alpha.app.MyApplication;
import mellevel.alpha.service.APIService;

/**
 * IntentService runs onHandleIntent on a worker thread, handling one intent at a time.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    /**
     * "global" here matches the "/topics/global" check in MyFcmListenerService.
     */
    private static final String[] TOPICS = {"global", "mellevel_alpha"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Subscribe to the topics defined by the TOPICS constant.
     *
     * @param token FCM token
     */
    private void subscribeTopics(String token) {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * Fetches the FCM token, registers it with the server if it changed
     * and subscribes to the topics.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Get latest token from FCM service
            String token = FirebaseInstanceId.getInstance().getToken();

            Log.i(TAG, "FCM Registration Token received");

            //Sending the registration id to the server
            if (MyApplication.getInstance().getAccountUtil().hasAccount()) {
                String storeToken = MyApplication.getInstance().getPrefManager().getGcmToken();
                if (!storeToken.equals(token)) {
                    Intent registerIntent = new Intent(this, APIService.class);
                    registerIntent.setAction(APIService.ACTION_REGISTER_GCM_TOKEN);
                    registerIntent.putExtra(APIService.EXTRA_TOKEN, token);
                    JobIntentService.enqueueWork(this, APIService.class, APIService.JOB_ID, registerIntent);
                }
            }
            // storing token to SharedPreference
            MyApplication.getInstance().getPrefManager().setGcmToken(token);

            //update the topics
            subscribeTopics(token);

        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
            Log.e(TAG, "FCM registration error", e);
        }
    }
}
