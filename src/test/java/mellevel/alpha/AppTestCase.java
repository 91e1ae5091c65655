/*
 * Base for the app tests. One local AppServer starts when the class loads, and its URL is put in a
 * system property before any test builds the app. Before each test, the database handlers'
 * singletons are cleared by reflection and the captured work is emptied, so no test sees another
 * test's rows. Helpers then build state in order: signIn, then fetchOffers, then runEnqueuedWork
 * for the captured job intents, with await driving the main looper.
 */
package mellevel.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.android.volley.VolleyError;

import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.OffersAPI;
import mellevel.alpha.api.RegisterAPI;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.ConfigDbHandler;
import mellevel.alpha.data.DatabaseHandler;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.service.APIService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import stub.AppServer;

/**
 * The app under Robolectric, its host, with the server stand-in on this machine. The app's
 * singletons are cleared between tests, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.WorkShadow.class)
public abstract class AppTestCase {
    /**
     * Static, so one server and the users it stores last across all tests, unlike the app's
     * database singletons.
     */
    protected static final AppServer server = startServer();
    /**
     * Filled by WorkShadow and read by await conditions and by runEnqueuedWork; cleared before
     * each test and after each run.
     */
    protected static final List<Intent> enqueuedWork = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Counts sign-ins so that each one uses a new mobile number; it is kept across tests because
     * the server's users are kept too.
     */
    private static int users;
    protected MyApplication app;

    /** What reached an ApiListener: the parsed data, or the error's message or exception. */
    protected static class Outcome implements BaseAPI.ApiListener {
        /**
         * Volatile, because the listener may set it on a different thread from the one polling in
         * await.
         */
        volatile Object result;

        public void onSuccessful() {
            result = "successful";
        }

        public void onParsedData(Object parsedData) {
            result = parsedData;
        }

        public void onError(String error) {
            result = error;
        }

        public void onVolleyError(VolleyError error) {
            result = error;
        }
    }

    private static AppServer startServer() {
        try {
            AppServer appServer = new AppServer(0, new File("stubs/server/offers.txt"));
            System.setProperty("mellevel.alpha.base_url", appServer.getBaseUrl());
            return appServer;
        } catch (IOException e) {
            // A server that cannot start fails the whole class when it loads.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system's part that Robolectric's JobScheduler leaves out: it keeps the enqueued work.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Records the work's intent before passing the job on, so that tests can run it
            // themselves.
            enqueuedWork.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    @Before
    public void startApp() throws Exception {
        // Clearing each handler's private static singleton makes the next getInstance build a new
        // one over this test's database.
        for (Class<?> handler : new Class<?>[]{DatabaseHandler.class, OfferDbHandler.class,
                ConfigDbHandler.class, TaskDbHandler.class}) {
            Field singleton = handler.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        enqueuedWork.clear();
        app = MyApplication.getInstance();
    }

    /**
     * Runs the main looper, where Volley answers, until the condition holds.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds. Each round runs ten milliseconds of main-looper work and
        // then sleeps, so that threads answering on the side can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Hands each enqueued intent to APIService, as the system does with the job's work.
     */
    protected static void runEnqueuedWork() throws Exception {
        // onHandleWork is protected, so the test calls it through reflection, outside the system's
        // job flow.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Iterates over a copy because handling may enqueue more work; that new work is cleared,
        // unrun, at the end.
        for (Intent intent : new ArrayList<>(enqueuedWork)) {
            // Each intent gets a newly set-up APIService.
            onHandleWork.invoke(Robolectric.setupService(APIService.class), intent);
        }
        enqueuedWork.clear();
    }

    /**
     * The server's offers and tasks stored as Home's refresh stores them.
     */
    protected void fetchOffers() throws Exception {
        // Waits for this call's own answer: one still on its way would store its wallet later.
        Outcome stored = new Outcome();
        OffersAPI offers = new OffersAPI(app);
        offers.setApiListener(stored);
        offers.call();
        await(() -> stored.result != null);
        assertEquals("successful", stored.result);
        // The server's offer list is expected to hold two packages.
        assertEquals(2, OfferDbHandler.getInstance(app).getOffersPackages().size());
    }

    protected void installFromStore(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Records the store's package as the installer, so that store-install checks see the
        // package as installed from the store.
        app.getPackageManager().setInstallerPackageName(packageName, "com.android.vending");
    }

    /**
     * A new user signed in through RegisterAPI with the code the server sent.
     */
    protected String signIn() throws Exception {
        // Ten digits: 98 followed by the counter padded to eight places, so user 3 gets
        // 9800000003.
        String mobile = String.format("98%08d", ++users);
        app.getPrefManager().setMobileNumber(mobile);
        // The code that server.sendCode returns is passed straight to RegisterAPI.
        new RegisterAPI(app, server.sendCode(mobile)).call();
        // Sign-in is finished once the account appears in AccountManager.
        await(() -> app.getAccountUtil().hasAccount());
        return mobile;
    }
}
