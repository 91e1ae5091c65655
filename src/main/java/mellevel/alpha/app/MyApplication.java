/*
 * Registers the running application as a process-wide singleton in onCreate, starts crash
 * reporting and Fresco, and hands out helper objects that are created on first request and reused
 * afterwards. Volley requests go through one queue whose HTTPS stack uses a socket factory
 * trusting only what PubKeyManager accepts for AppConfig.PUBLIC_KEY. Requests added without a tag
 * share TAG, which lets clearUserData cancel them before it resets preferences and rebuilds the
 * database. Events, screen views and exceptions are sent through one lazily created Analytics
 * tracker.
 */
package mellevel.alpha.app;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import mellevel.alpha.data.DatabaseHandler;
import mellevel.alpha.util.AccountUtil;
import mellevel.alpha.util.AppUpdateAndMessageUtil;
import mellevel.alpha.util.AppUsageUtil;
import mellevel.alpha.util.LruBitmapCache;
import mellevel.alpha.util.NotificationUtil;
import mellevel.alpha.util.PrefManager;
import mellevel.alpha.util.SyncUtil;

import io.fabric.sdk.android.Fabric;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MyApplication extends Application {
    /**
     * Default tag for queued requests and the log tag; clearUserData cancels only requests
     * carrying it.
     */
    public final String TAG = MyApplication.class.getSimpleName();
    /**
     * Assigned in onCreate; null until then.
     */
    private static MyApplication myApplication;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private PrefManager pref;
    private AppUpdateAndMessageUtil mAppUpdateMessageUtil;
    private AppUsageUtil appUsageUtil;
    private AccountUtil accountUtil;
    private NotificationUtil notificationUtil;
    // Google Analytics
    private Tracker mTracker;
    private SyncUtil syncUtil;

    /**
     * Returns null before onCreate runs, which AppConfig.APP_NAME and EndPoints.getReferUrl rely
     * on not happening.
     */
    public static synchronized MyApplication getInstance() {
        return myApplication;
    }

    /**
     * Builds a TLS context whose single trust manager is a PubKeyManager for the configured key.
     * If the algorithm is missing or init fails, the error is logged and reported and null is
     * returned, and that null goes straight into the HurlStack built in getRequestQueue.
     */
    private SSLSocketFactory pinnedSSLSocketFactory() {
        String pinnedPubKey = AppConfig.PUBLIC_KEY;
        TrustManager[] trustManagers = { new PubKeyManager(pinnedPubKey) };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and random source leave those to the provider defaults; only trust
            // decisions are replaced.
            sc.init(null, trustManagers, null);
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(TAG, "SSL error", e);
            trackException(e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Crash reporting starts before this assignment; anything calling getInstance() or loading
        // AppConfig must run after it.
        myApplication = this;
        Fresco.initialize(this);

    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The default tag makes this request one that clearUserData cancels.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG; a custom tag keeps the request out of
        // clearUserData's cancellation.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Skips cancelling when no queue exists yet instead of creating one through
        // getRequestQueue.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void clearUserData() {
        // Creates the usage helper if needed just to stop it; requests with custom tags are not
        // cancelled here and may still complete after preferences are reset.
        getAppUsageUtil().stopTracking();
        getRequestQueue().cancelAll(TAG);
        getPrefManager().resetPreferences();
        DatabaseHandler.getInstance(this).deleteAndCreateNewDatabase();
    }

    public AccountUtil getAccountUtil() {
        // Like the other helper getters, builds the object on first call and returns the same
        // instance afterwards.
        if (accountUtil == null) {
            accountUtil = new AccountUtil(this);
        }
        return accountUtil;
    }

    public AppUpdateAndMessageUtil getAppUpdateAndMessageUtil() {
        if (mAppUpdateMessageUtil == null) {
            mAppUpdateMessageUtil = new AppUpdateAndMessageUtil(this);
        }
        return mAppUpdateMessageUtil;
    }

    public AppUsageUtil getAppUsageUtil() {
        if (appUsageUtil == null) {
            appUsageUtil = new AppUsageUtil(this);
        }
        return appUsageUtil;
    }

    /**
     * Returns the default {@link Tracker} for this {@link Application}.
     * To be used for screen tracking.
     *
     * @return Default Tracker for Analytics
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {
        // The method is synchronized, so concurrent first callers still share one tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(null);
        }
        return mTracker;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect: it guarantees mRequestQueue is set before the ImageLoader is
        // built on it, so image loads use the same pinned stack.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public NotificationUtil getNotificationUtil() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil(this);
        }
        return notificationUtil;
    }

    public PrefManager getPrefManager() {
        if (pref == null) {
            pref = new PrefManager(this);
        }
        return pref;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Every request added through this class, including image loads, uses this HurlStack
            // and its socket factory.
            mRequestQueue = Volley.newRequestQueue(this, new HurlStack(null, pinnedSSLSocketFactory()));
        }
        return mRequestQueue;
    }

    public SyncUtil getSyncUtil() {
        if (syncUtil == null) {
            syncUtil = new SyncUtil(this);
        }
        return syncUtil;
    }

    public void trackEvent(String category, String action, String label) {
        // Build and send an Event.
        getGoogleAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public void trackException(Exception e) {
        // A null exception is ignored; anything else is sent as non-fatal, described with the
        // current thread's name.
        if (e != null) {
            getGoogleAnalyticsTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(this, null) // Context and optional collection of package names to be used in reporting the exception.
                                    .getDescription(Thread.currentThread().getName(), e))  // The name of the thread on which the exception occurred.
                    .setFatal(false)  // False indicates a non-fatal exception.
                    .build());
        }
    }

    public void trackScreenView(String screenName) {
        Tracker tracker = getGoogleAnalyticsTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Asks Analytics to dispatch locally queued hits immediately after the screen view is
        // sent.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }
}
