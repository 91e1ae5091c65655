/*
 * Checks usage-access permission, finds the foreground app, and starts or stops AppUsageService to
 * track usage. startTrackingAndLaunchApp is the entry point for an offer. On Lollipop and above it
 * checks permission through the application's shared AppUsageUtil, and if the check fails it shows
 * a dialog leading to the usage-access settings and stops there. Otherwise it restarts tracking
 * and opens the offer's app. Starting and stopping share the service's static timer, which
 * stopTracking cancels before stopping the service.
 */
package mellevel.alpha.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.service.AppUsageService;

import java.util.List;
import java.util.Timer;

public class AppUsageUtil {
    private String TAG = AppUsageUtil.class.getSimpleName();

    Context context;

    public AppUsageUtil(Context context) {
        this.context = context;
    }


    /**
     * Takes an Activity rather than the stored context because the dialog needs a window, and the
     * settings screen opens from that activity. There is no negative button, but the dialog stays
     * cancelable.
     */
    private void promptUserForPermission(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("App Usage Stats Permission");
        builder.setMessage("Please provide us with app usage stats permission.");
        builder.setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                activity.startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Queries daily stats from time 0 to now, and an empty list reads as no permission. A device
     * with no recorded usage at all therefore also reports false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean doIHavePermission() {

        // Usage stats are only returned when the app has been granted usage access
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
        if (queryUsageStats.isEmpty()) {
            return false;
        }
        return true;
    }

    public String getForegroundAppOldWay() {
        String currentApp;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH the running processes are only the caller's own, so the app used last
        // in the usage stats of the past 10 minutes is taken (null when there is none). Below it,
        // the list is expected non-empty, and get(0) on an empty one throws
        // IndexOutOfBoundsException.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageStats lastUsed = null;
            // 600000L ms is ten minutes. The loop keeps the entry with the greatest
            // getLastTimeUsed, so entries last used at 100 and 250 ms give the package of the 250
            // entry.
            for (UsageStats stats : usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 600000L, now)) {
                if (lastUsed == null || stats.getLastTimeUsed() > lastUsed.getLastTimeUsed()) lastUsed = stats;
            }
            currentApp = lastUsed == null ? null : lastUsed.getPackageName();
        }else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            currentApp = componentInfo.getPackageName();
        }
        return currentApp;
    }

    public void startTracking() {
        // Stopping first means a repeated call restarts the service from a cancelled timer instead
        // of starting on top of the running one.
        stopTracking();

        context.startService(new Intent(context, AppUsageService.class));

    }

    public void startTrackingAndLaunchApp(Activity activity, Offer offer) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The check goes through MyApplication's shared instance rather than this object, so
            // it uses that instance's context.
            if (!MyApplication.getInstance().getAppUsageUtil().doIHavePermission()) {
                promptUserForPermission(activity);
                return;
            }
        }
        // Tracking starts before the target app is launched.
        startTracking();

        // getLaunchIntentForPackage returns null when the package has no launch activity, for
        // example when it is not installed; then only tracking starts.
        Intent intent = MyApplication.getInstance().getPackageManager().getLaunchIntentForPackage(offer.getPackageName());
        if (intent != null) MyApplication.getInstance().startActivity(intent);
    }

    public void stopTracking() {
        // AppUsageService.timer is a static field shared with the service and is null when no
        // timer exists. Cancelling it discards its scheduled tasks before the service is stopped.
        Timer timer = AppUsageService.timer;
        if(timer!=null)
            timer.cancel();

        context.stopService(new Intent(context, AppUsageService.class));
    }


}
