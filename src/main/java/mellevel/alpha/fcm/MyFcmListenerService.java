/*
 * Receives Firebase data messages and turns each one into a local effect: a notification, a stored
 * wallet amount or a task status change in the local database. onMessageReceived reads the type,
 * title and message from the data map. Messages from the global topic go straight to a
 * notification, and all others are dispatched on the type string. Notifications open MainActivity
 * through one shared intent that carries a from-notification flag, which HomeFragment reads to
 * skip its automatic offer fetch.
 */
package mellevel.alpha.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mellevel.alpha.activity.MainActivity;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.util.NotificationUtil;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private final String TAG = MyFcmListenerService.class.getSimpleName();

    final String keyType = "type";
    final String keyTitle = "title";
    final String keyMessage = "message";

    final String keyAmount = "amount";
    final String keyTaskId = "task_id";

    /**
     * Type codes are compared as strings, so a payload must send "1" rather than a number; the
     * constants are final and literal-initialised, which lets the switch use them as case labels.
     */
    final String typeGeneral = "0";
    final String typeTaskComplete = "1";
    final String typeWallet = "2";
    final String typeReserved = "3";



    /**
     * Called when message is received.
     *
     * @param message RemoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        // data values
        String type = data.get(keyType);
        String title = data.get(keyTitle);
        String msg = data.get(keyMessage);

        // A message from any sender path under the global topic, or with no sender at all, is
        // shown as a general notification whatever its type, so a wallet or task payload sent
        // there is not applied.
        if (from == null || from.startsWith("/topics/global")) {
            handleGeneralType(title, msg);
        } else if (type != null) {
            switch (type) {
                case typeGeneral:
                    handleGeneralType(title, msg);
                    break;

                case typeWallet:
                    // A missing amount makes parseFloat throw, and a missing or non-numeric task
                    // id makes parseLong throw, so nothing after the parse runs for that message.
                    float amount = Float.parseFloat(data.get(keyAmount));
                    handleWalletUpdate(amount, title, msg);
                    break;

                case typeTaskComplete:
                    long taskId = Long.parseLong(data.get(keyTaskId));
                    handleTaskCompleteType(taskId);
                    break;

                // Type "3" and any unknown type show nothing, and so does a missing one.
                case typeReserved:
                    //Ignore
                    break;
            }
        }
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra(NotificationUtil.EXTRA_IS_FROM_NOTIFICATION, true);
        // NEW_TASK is needed to start an activity from a service context; together with CLEAR_TASK
        // it also clears the existing task, so MainActivity starts as the new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void handleMessage(String message) {
        MyApplication.getInstance().getAppUpdateAndMessageUtil()
                .showAlertDialog(message,false);
    }

    private void handleGeneralType(String title, String msg) {
        MyApplication.getInstance().getNotificationUtil()
                .showNotificationMessage(title, msg,
                        getDefaultIntent());
    }

    private void handleTaskCompleteType(long taskId) {
        TaskDbHandler taskDbHandler = new TaskDbHandler(getApplicationContext());
        // Status 2 is written directly for the task id, and this type shows no notification.
        taskDbHandler.updateStatus(taskId, 2);
    }

    private void handleWalletUpdate(float walletAmount, String title, String msg){
        // saving updated wallet amount to SharedPreference
        MyApplication.getInstance().getPrefManager().setWalletAmount(walletAmount);

        // Show notification
        handleGeneralType(title, msg);
    }
}
