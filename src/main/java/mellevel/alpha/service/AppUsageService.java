/*
 * Tracks how long the apps of pending usage tasks are in the foreground and credits that time to
 * the tasks. Each start cancels any running timer and schedules a new TimerTask that reloads the
 * usage tasks on every tick. On Lollipop and later it sums the foreground seconds from
 * UsageStatsManager over the last ten minutes. On older releases it adds five seconds when a
 * task's app is in the foreground. Tasks whose used time reaches their use time are queued to
 * APIService, and when no usage tasks remain the service stops tracking and stops itself.
 */
package mellevel.alpha.service;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;

import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AppUsageService extends Service {
    /**
     * Static so a new start can find and cancel the timer that an earlier start created.
     */
    public static Timer timer;
    final String tag = AppUsageService.class.getSimpleName();
    Context context;
    OfferDbHandler offerDbHandler;
    TaskDbHandler taskDbHandler;

    /**
     * Completion is reported through APIService's ACTION_UPDATE_TASK queue rather than here, so
     * the server call runs on that service's worker thread.
     */
    private void markTaskComplete(Task task) {
        Intent intent = new Intent(context, APIService.class);
        intent.setAction(APIService.ACTION_UPDATE_TASK);
        intent.putExtra(APIService.EXTRA_TASK, task);
        JobIntentService.enqueueWork(context, APIService.class, APIService.JOB_ID, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;


        taskDbHandler = TaskDbHandler.getInstance(context);
        offerDbHandler = OfferDbHandler.getInstance(context);
        // Timer runs its task on its own thread, so the database work below stays off the main
        // thread. The first run is after 500 ms, then every 5000 ms. A new start replaces the
        // timer of an earlier one.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // check taskList for installed packages with minutes left
                List<Task> taskList = taskDbHandler.getUsageTasks();
                if (taskList.size() > 0) {
                    // Maps each package name to foreground seconds; duplicate tasks for the same
                    // package collapse to one entry starting at 0.
                    HashMap<String, Integer> map = new HashMap<>();
                    // get packageNames


                    for (Task task : taskList) {
                        String packageName = taskDbHandler.getOffer(task).getPackageName();
                        if (!map.containsKey(packageName)) {
                            map.put(packageName, 0);
                        }
                    }
                    Set<String> appNameSet = map.keySet();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                        Date now = new Date();
                        // 600000 ms is a ten-minute window ending now, queried at daily
                        // granularity.
                        long startTime = now.getTime() - 600000L;
                        long endTime = now.getTime();
                        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
                        for (int loop = 0; loop < appList.size(); loop++) {
                            UsageStats appUsageStat = appList.get(loop);
                            if (appNameSet.contains(appUsageStat.getPackageName())) {
                                // Converts milliseconds to whole seconds by truncation, so 125400
                                // ms becomes 125 s.
                                int seconds = (int) (appUsageStat.getTotalTimeInForeground() / 1000);
                                // Adds rather than overwrites, because the query can return
                                // several UsageStats entries for one package.
                                map.put(appUsageStat.getPackageName(), map.get(appUsageStat.getPackageName()) + seconds);
                            }
                        }

                        for (String packageName : appNameSet) {
                            int totalSeconds = map.get(packageName);
                            // Packages with no foreground time in the window are skipped without
                            // touching their tasks.
                            if (totalSeconds == 0) continue;
                            Offer offer = offerDbHandler.fromPackageName(packageName);
                            for (Task task : offerDbHandler.getTasks(offer)) {
                                // Used time only moves up to the measured total. If a task has 90
                                // s used and the window shows 125 s, it is set to 125 s; if the
                                // window shows 60 s, it stays at 90 s.
                                if (task.getStatus() == 0 && task.isTypeInstallOrUse() && task.getUsedTime() < totalSeconds) {
                                    task.setUsedTime(totalSeconds);
                                    taskDbHandler.update(task);
                                    // Completion is checked after the update is saved, so the
                                    // stored used time already reflects the value that triggered
                                    // it.
                                    if (task.getUseTime() <= task.getUsedTime()) {
                                        markTaskComplete(task);
                                    }
                                }
                            }
                        }
                    } else
                    //old way
                    {
                        // Older releases give only the current foreground package, so each tick
                        // credits a fixed amount instead of measured time.
                        String packageName = MyApplication.getInstance().getAppUsageUtil().getForegroundAppOldWay();
                        if (appNameSet.contains(packageName)) {
                            Offer offer = offerDbHandler.fromPackageName(packageName);
                            for (Task task : offerDbHandler.getTasks(offer)) {
                                if (task.getStatus() == 0 && task.isTypeInstallOrUse()) {
                                    // Adds 5 s per tick whenever the app is seen in the
                                    // foreground, so 12 consecutive ticks credit 60 s.
                                    task.setUsedTime(task.getUsedTime() + 5);
                                    taskDbHandler.update(task);
                                    if (task.getUseTime() <= task.getUsedTime()) {
                                        markTaskComplete(task);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no usage tasks left, tracking is switched off, this timer is cancelled
                    // and the service stops itself.
                    MyApplication.getInstance().getAppUsageUtil().stopTracking();
                    cancel();
                    stopSelf();
                }
            }
        }, 500, AppConfig.APP_TRACKING_INTERVAL);
        // START_STICKY asks the system to restart the service after it is killed, which runs
        // onStartCommand again and creates a fresh timer.
        return Service.START_STICKY;
    }
}
