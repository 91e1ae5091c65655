/*
 * Posts a high-priority notification with a title, big text, the default sound and the launcher
 * icon, and a tap on it opens the given intent. It also hides the platform's right_icon view in
 * the notification layouts. A null or empty message posts nothing. Each call draws a random id, so
 * notifications usually stack rather than replace one another.
 */
package mellevel.alpha.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import mellevel.alpha.R;

import java.util.Random;

public class NotificationUtil {
    private String TAG = NotificationUtil.class.getSimpleName();
    public static final String EXTRA_IS_FROM_NOTIFICATION = "is_from_notification";

    private Context mContext;

    public NotificationUtil(Context mContext) {
        this.mContext = mContext;
    }

    public void showNotificationMessage(String title, String message,  Intent intent) {
        if (TextUtils.isEmpty(message))
            return;

        Random rnd = new Random();
        // Ids run from 1 to 100, and two posts that draw the same id replace each other. With 100
        // values, a repeat becomes about even odds after roughly a dozen posts.
        int notificationID = 1 + rnd.nextInt(100);

        // The request code is the notification's id, so FLAG_CANCEL_CURRENT cancels only the
        // PendingIntent of a notification that this one replaces; earlier taps stay live.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setAutoCancel removes the notification when it is tapped, and PRIORITY_HIGH together
        // with a sound lets it appear as heads-up on platforms that support that.
        Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .build();

        // hide the system right icon in the notification views
        int id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getIdentifier looks up the framework's "right_icon" view id at run time. It returns
            // 0 when the platform has no such id, and then every hide is skipped. Each RemoteViews
            // field can be null and is checked before use.
            id = mContext.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (0 != id) {
                if (notification.contentView != null && notification.contentIntent != null)
                    notification.contentView.setViewVisibility(id, View.INVISIBLE);

                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);

                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
            }
        } else {
            // Before Lollipop only the collapsed contentView is changed.
            id = mContext.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (notification.contentView != null && 0 != id) {
                notification.contentView.setViewVisibility(id, View.INVISIBLE);
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the id of a notification that is still showing replaces that notification.
        notificationManager.notify(notificationID, notification);
    }
}
