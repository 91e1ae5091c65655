/*
 * Drives the app's background parts end to end against the local server: usage tracking that
 * completes a use task, the server's refusal of an early report, install and referrer broadcasts,
 * push messages, token refresh and the review overlay. Most tests sign in and fetch offers first,
 * so that tasks 11, 12 and 21 exist. They then run services or receivers directly through
 * Robolectric and check the stored rows, preferences and notifications, and what the server
 * recorded.
 */
package mellevel.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import mellevel.alpha.activity.MainActivity;
import mellevel.alpha.activity.OfferDetailActivity;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.fcm.MyFcmListenerService;
import mellevel.alpha.fcm.MyInstanceIDListenerService;
import mellevel.alpha.fcm.RegistrationIntentService;
import mellevel.alpha.receiver.InstallBroadcastReceiver;
import mellevel.alpha.service.APIService;
import mellevel.alpha.service.AppUsageService;
import mellevel.alpha.service.FloatingViewService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class BackgroundTest extends AppTestCase {

    /** Sent as the system sends it, to the receivers that the manifest registers. */
    private void broadcast(Intent intent) {
        // Sending and then idling the main looper runs the manifest receivers before the caller's
        // asserts.
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Task task(long id) {
        return (Task) TaskDbHandler.getInstance(app).get(id);
    }

    /**
     * Builds the intent as a push delivery would, with from plus alternating key and value extras,
     * then starts the service once.
     */
    private void deliver(String from, String... pairs) {
        Intent message = new Intent(app, MyFcmListenerService.class).putExtra("from", from);
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void usageTrackingCompletesATaskOnceItsUseTimeIsReached() throws Exception {
        signIn();
        fetchOffers();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The daily stats make this package the one in the foreground, with 25999 ms in front,
        // which rounds down to 25 seconds of use.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.dailysteps").setFirstTimeStamp(System.currentTimeMillis() - 60000)
                .setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(25999)
                .setLastTimeUsed(System.currentTimeMillis()).build());
        // The app's own entry was last used 30 seconds ago, so it is not taken as the foreground
        // app.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("mellevel.alpha").setFirstTimeStamp(System.currentTimeMillis() - 60000)
                .setLastTimeStamp(System.currentTimeMillis()).setLastTimeUsed(System.currentTimeMillis() - 30000).build());
        app.getAppUsageUtil().startTracking();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppUsageService.class.getName(), start.getComponent().getClassName());
        AppUsageService service = Robolectric.buildService(AppUsageService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // timer is static; a second start must cancel the first timer, and scheduling on the old
        // timer then proves it by throwing.
        java.util.Timer first = AppUsageService.timer;
        service.onStartCommand(start, 0, 2);
        try {
            first.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            fail("a second start left the first timer running");
        } catch (IllegalStateException cancelled) {
        }
        assertEquals("com.example.dailysteps", app.getAppUsageUtil().getForegroundAppOldWay());

        // The enqueued job reports task 21, which has 25 counted seconds, while task 11 has none.
        await(() -> !enqueuedWork.isEmpty());
        assertEquals(APIService.ACTION_UPDATE_TASK, enqueuedWork.get(0).getAction());
        assertEquals(25, task(21).getUsedTime());
        assertEquals(0, task(11).getUsedTime());
        runEnqueuedWork();
        await(() -> task(21).getStatus() == 2);
        // Completion raises both the local wallet and the server's record of the user to 15.
        assertEquals(15f, app.getPrefManager().getWalletAmount(), 0);
        assertEquals(15.0, server.getUser(app.getPrefManager().getMobileNumber()).wallet, 0);

        // Marking the remaining tasks 11 and 12 completed leaves nothing to track, so the service
        // stops itself.
        for (long id : new long[]{11, 12}) TaskDbHandler.getInstance(app).updateStatus(id, 2);
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serverRefusesATaskReportedBeforeItsUseTime() throws Exception {
        signIn();
        fetchOffers();
        Outcome refused = new Outcome();
        mellevel.alpha.api.UpdateTaskAPI api = new mellevel.alpha.api.UpdateTaskAPI(app, task(11));
        api.setApiListener(refused);
        api.call();
        await(() -> refused.result != null);
        // Task 11 has no counted use, so the server answers with an error message and the local
        // status stays 0, pending.
        assertEquals("Use time not reached.", refused.result);
        assertEquals(0, task(11).getStatus());
    }

    @Test
    public void installOfAStorePackageWithAPendingTaskOpensItsOffer() throws Exception {
        signIn();
        fetchOffers();
        // Robolectric registers the manifest's filter without its data scheme, so the receiver
        // that the package manager resolves gets the intent directly.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.quicknotes"));
        assertEquals(InstallBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // With no store recorded as installer, the broadcast opens nothing.
        new InstallBroadcastReceiver().onReceive(app, added);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the package is recorded as installed from the store, the same broadcast shows the
        // task's instruction as a toast and opens that offer's detail screen, with the Offer as a
        // serializable extra.
        installFromStore("com.example.quicknotes");
        new InstallBroadcastReceiver().onReceive(app, added);
        assertEquals("Use Quick Notes for 30 seconds to get \u20b910.0 credits.", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.quicknotes", ((Offer) opened.getSerializableExtra("offer")).getPackageName());
    }

    @Test
    public void referrerIsStoredAndItsCodeOnlyForAnAppReferral() {
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dweb%26utm_campaign%3Dapp_referral%26utm_content%3DML1001"));
        // The raw referrer is stored still URL-encoded.
        assertEquals("utm_source%3Dweb%26utm_campaign%3Dapp_referral%26utm_content%3DML1001", app.getPrefManager().getRawRefer());
        // A web source stores no code, even with the app_referral campaign.
        assertEquals("", app.getPrefManager().getReferrerCode());
        Intent campaign = shadowOf(app).getNextStartedService();
        // The broadcast is also forwarded, with the same extra, to the analytics campaign service,
        // which the manifest must declare for resolveService to find it.
        assertEquals("com.google.android.gms.analytics.CampaignTrackingService", campaign.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(campaign, 0));
        assertEquals("utm_source%3Dweb%26utm_campaign%3Dapp_referral%26utm_content%3DML1001", campaign.getStringExtra("referrer"));

        broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dapp%26utm_campaign%3Dapp_referral%26utm_content%3DML1001"));
        // With source app and campaign app_referral, utm_content becomes the referrer code.
        assertEquals("ML1001", app.getPrefManager().getReferrerCode());

        // A referrer that cannot be decoded is still stored raw, and the earlier code is kept.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dapp%2"));
        assertEquals("utm_source%3Dapp%2", app.getPrefManager().getRawRefer());
        assertEquals("ML1001", app.getPrefManager().getReferrerCode());
    }

    @Test
    public void pushMessagesStoreTheWalletNotifyAndCompleteTasks() throws Exception {
        signIn();
        fetchOffers();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 2 leaves the wallet at 12.5 and posts a notification that opens MainActivity,
        // flagged as coming from a notification.
        deliver("sender", "type", "2", "amount", "12.5", "title", "Wallet", "message", "You got \u20b912.5");
        assertEquals(12.5f, app.getPrefManager().getWalletAmount(), 0);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Wallet", shadowOf(posted).getContentTitle());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("is_from_notification", false));

        // Ids are random in 1..100, so a later notification may replace an earlier one.
        notifications.cancelAll();
        // Type 1 with a task id marks that task completed.
        deliver("sender", "type", "1", "task_id", "12");
        assertEquals(2, task(12).getStatus());

        // A topic message posts one notification; a message without a type posts nothing.
        deliver("/topics/global", "type", "1", "title", "News", "message", "New offers");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        deliver("sender", "title", "Untyped", "message", "No type");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void tokenRefreshStoresTheTokenAndRegistersItWithTheServer() throws Exception {
        final String mobile = signIn();
        // The listener only starts RegistrationIntentService, which the test then runs by hand.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is saved in preferences and an update is enqueued; running that update sends
        // the token to the server for this user.
        await(() -> !enqueuedWork.isEmpty());
        assertEquals(token, app.getPrefManager().getGcmToken());
        runEnqueuedWork();
        await(() -> token.equals(server.getUser(mobile).gcmToken));
    }

    @Test
    public void reviewOverlayExpandsOnTapMovesOnDragAndStopsOnClose() {
        // The suggestion arrives as an intent extra, and the service adds one view to the window
        // manager.
        FloatingViewService service = Robolectric.buildService(FloatingViewService.class,
                new Intent().putExtra("reviewSuggestion", "Nice app")).create().startCommand(0, 1).get();
        View root = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        assertEquals("Nice app", ((TextView) root.findViewById(R.id.suggestionTextTV)).getText().toString());

        long now = SystemClock.uptimeMillis();
        View container = root.findViewById(R.id.root_container);
        // A drag of 30 pixels to the right puts the window's x at 30, and a release after a drag
        // leaves the view collapsed.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 30, 0));
        assertEquals(30, ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).x);
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, 30, 0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.collapse_view).getVisibility());

        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A release only 4 and 7 pixels from the touch point counts as a tap, which hides the
        // collapsed view and shows the expanded one.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 54, 43, 0));
        assertEquals(View.GONE, root.findViewById(R.id.collapse_view).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.expanded_container).getVisibility());

        // After close, the service has stopped itself and the stored review suggestions are not
        // empty.
        root.findViewById(R.id.close_btn).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(app.getPrefManager().getReviewSuggestions().isEmpty());
    }
}
