/*
 * Drives the app's screens in Robolectric against the test server held in server: sign-in, the
 * authenticator, home, offer details, history, redeem, refer and the update dialogs. Each test
 * signs in or not and opens MainActivity through the launcher intent. It switches screens by
 * calling the activity's navigation handler directly, then uses await to wait for network answers,
 * toasts and dialogs. Shared shadow state, such as the latest toast or dialog, is read after each
 * action, so the order of actions and waits matters.
 */
package mellevel.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mellevel.alpha.activity.LoginActivity;
import mellevel.alpha.activity.MainActivity;
import mellevel.alpha.activity.OfferDetailActivity;
import mellevel.alpha.api.UpdateTaskAPI;
import mellevel.alpha.data.TaskDbHandler;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.authenticator.AccountAuthenticator;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.fragment.HomeFragment;
import mellevel.alpha.service.APIService;
import mellevel.alpha.service.FloatingViewService;
import mellevel.alpha.util.AccountUtil;
import mellevel.alpha.util.AppUpdateAndMessageUtil;
import mellevel.alpha.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestCase {

    /**
     * Uses the package's launch intent, so MainActivity starts exactly as from the home screen,
     * including its redirect to sign-in for a new user.
     */
    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /**
     * Finds the menu item in the navigation view and passes it straight to
     * onNavigationItemSelected, so no drawer has to be opened; the result is the fragment then in
     * the container, or null if there is none.
     */
    private Fragment open(MainActivity main, int item) {
        MenuItem menuItem = ((android.support.design.widget.NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(item);
        main.onNavigationItemSelected(menuItem);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 800 pixels, so list rows get real
     * positions to touch and app bar changes take effect before they are checked.
     */
    private static void layOut(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if no such view exists.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void signInSendsCodeRegistersAndOpensHome() throws Exception {
        // A one-element array lets the anonymous response record the token it receives.
        final String[] answered = new String[1];
        // The authenticator response in the extras is what the login screen must answer with the
        // token once registration succeeds.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default() {
                    @Override
                    public void onResult(Bundle result) {
                        answered[0] = result.getString(AccountManager.KEY_AUTHTOKEN);
                    }
                }));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.mobile_number)).setText("9123456789");
        login.findViewById(R.id.send_code_button).performClick();
        // The server records the code it sends, and the test reads it back from there, as a user
        // would from the message.
        await(() -> server.getSentCode("9123456789") != null);
        await(() -> "Code sent to 9123456789".equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) login.findViewById(R.id.verification_code)).setText(server.getSentCode("9123456789"));
        login.findViewById(R.id.verify_button).performClick();
        // Verify does not register by itself but enqueues APIService work with ACTION_REGISTER,
        // which runEnqueuedWork then carries out.
        assertEquals(APIService.ACTION_REGISTER, enqueuedWork.get(0).getAction());
        runEnqueuedWork();
        await(() -> app.getAccountUtil().hasAccount());

        // The one server token must reach the account and the waiting authenticator response, and
        // the server's referral code must reach the preferences.
        assertEquals(server.getUser("9123456789").token, app.getAccountUtil().getAuthToken());
        assertEquals(server.getUser("9123456789").token, answered[0]);
        assertEquals(server.getUser("9123456789").referralCode, app.getPrefManager().getReferralCode());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInShowsTheServersRefusal() throws Exception {
        // A five-digit number is refused by the server, and its message appears as a toast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.mobile_number)).setText("12345");
        login.findViewById(R.id.send_code_button).performClick();
        await(() -> "Invalid mobile number.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void authenticatorLeadsToSignInUnlessATokenIsCached() throws Exception {
        AccountAuthenticator authenticator = new AccountAuthenticator(app);
        // With no account, addAccount answers with an intent for the login screen instead of a
        // result.
        Intent addIntent = authenticator.addAccount(null, AccountUtil.ACCOUNT_TYPE, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), addIntent.getComponent().getClassName());

        signIn();
        // After sign-in, the known token type returns the stored token at once, while any other
        // type gets an intent instead.
        Bundle cached = authenticator.getAuthToken(null, app.getAccountUtil().getAccount(), AccountUtil.AUTH_TOKEN_TYPE, null);
        assertEquals(app.getAccountUtil().getAuthToken(), cached.getString(AccountManager.KEY_AUTHTOKEN));
        Bundle none = authenticator.getAuthToken(null, app.getAccountUtil().getAccount(), "other", null);
        assertNotNull(none.getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void launcherOpensSignInForANewUserAndHomeOnceSignedIn() throws Exception {
        MainActivity first = openMain();
        // For a new user the launch only forwards to LoginActivity; after sign-in the same launch
        // stays in MainActivity with the home fragment and an action bar.
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        signIn();
        MainActivity main = openMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertNotNull(main.getSupportActionBar());
    }

    @Test
    public void homeFetchesOffersShowsFiguresAndOpensATappedOffer() throws Exception {
        signIn();
        MainActivity main = openMain();
        final View home = main.findViewById(R.id.container);
        final RecyclerView cards = (RecyclerView) home.findViewById(R.id.recycler_view);
        // Offers arrive asynchronously, so the test waits for two cards and for the spinner to
        // stop before reading the totals built from them.
        await(() -> cards.getAdapter().getItemCount() == 2);
        await(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals("0 tasks completed of 5", text(home, R.id.textview_totalcompleted_outof));
        assertEquals("\u20b9 38", text(home, R.id.can_earnTV));
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));

        // The toolbar title follows the wallet preference: setting 12.5 shows "₹ 12.5" without
        // another fetch.
        app.getPrefManager().setWalletAmount(12.5f);
        assertEquals("\u20b9 12.5", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());

        layOut(main);
        android.support.design.widget.AppBarLayout appBar = (android.support.design.widget.AppBarLayout) home.findViewById(R.id.app_bar);
        // Collapsing the app bar must disable pull-to-refresh, and expanding it must enable it
        // again; each change is applied through a new layout pass.
        appBar.setExpanded(false, false);
        layOut(main);
        assertFalse(home.findViewById(R.id.swipe_refresh_layout).isEnabled());
        appBar.setExpanded(true, false);
        layOut(main);
        assertTrue(home.findViewById(R.id.swipe_refresh_layout).isEnabled());
        View card = cards.getChildAt(0);
        // The touch lands five pixels inside the first card's top left corner, so the down and up
        // events reach that row as a tap.
        float x = card.getLeft() + 5, y = card.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The offer detail screen is started with the tapped Offer as a serializable extra.
        Offer offer = (Offer) shadowOf(main).getNextStartedActivity().getSerializableExtra("offer");
        assertEquals("Quick Notes", offer.getName());
    }

    @Test
    public void homeOpenedFromANotificationSkipsTheAutomaticFetch() throws Exception {
        signIn();
        // The is_from_notification extra must stop the automatic fetch, so the spinner never runs
        // and the fetch timestamp stays at zero.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("is_from_notification", true)).setup().get();
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(0, app.getPrefManager().getAutoOfferFetchTimestamp());
    }

    @Test
    public void homeStopsTheSpinnerWhenTheServerRefuses() throws Exception {
        // The server does not know this token, so the fetch fails; the spinner must still stop,
        // and nothing is stored.
        app.getAccountUtil().addAccount("9000000000", "unknown-token");
        MainActivity main = openMain();
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        await(() -> !spinner.isRefreshing());
        assertEquals(0, OfferDbHandler.getInstance(app).getOffersPackages().size());
    }

    @Test
    public void offerDetailShowsEachTasksButtonAndAction() throws Exception {
        signIn();
        fetchOffers();
        // With Quick Notes installed, its use task shows its duration, whereas Daily Steps,
        // checked at the end without installing it, shows USE APP.
        installFromStore("com.example.quicknotes");
        Offer offer = OfferDbHandler.getInstance(app).fromPackageName("com.example.quicknotes");
        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class,
                new Intent(app, OfferDetailActivity.class).putExtra("offer", offer)).setup().get();
        android.view.ViewGroup tasks = (android.view.ViewGroup) detail.findViewById(R.id.task_list);
        assertEquals(3, tasks.getChildCount());
        assertEquals("USE FOR 30 seconds", text(tasks.getChildAt(0), R.id.task_button));
        assertEquals("INSTALL", text(tasks.getChildAt(1), R.id.task_button));
        assertEquals("REVIEW", text(tasks.getChildAt(2), R.id.task_button));

        // A browser is registered for the store URL so the view intent can resolve. The review
        // click must then start the floating overlay with the suggested text, copy that text to
        // the clipboard and open the store page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "store/com.example.quicknotes"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, browser);
        tasks.getChildAt(2).findViewById(R.id.task_button).performClick();
        Intent overlay = shadowOf(detail).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), overlay.getComponent().getClassName());
        String suggestion = "Simple and useful app, works well for me.";
        assertEquals(suggestion, overlay.getStringExtra("reviewSuggestion"));
        assertEquals(suggestion, Utils.getTextFromClipBoard().toString());
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(store.getData(), shadowOf(detail).getNextStartedActivity().getData());

        // With no usage data yet, the use task first asks for usage access in a dialog; once usage
        // stats exist for the package, the same click starts AppUsageService instead.
        tasks.getChildAt(0).findViewById(R.id.task_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("App Usage Stats Permission", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.support.v7.appcompat.R.id.alertTitle));
        shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(android.content.Context.USAGE_STATS_SERVICE))
                .addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY, org.robolectric.shadows.ShadowUsageStatsManager
                        .UsageStatsBuilder.newBuilder().setPackageName("com.example.quicknotes").setLastTimeStamp(System.currentTimeMillis()).build());
        tasks.getChildAt(0).findViewById(R.id.task_button).performClick();
        assertEquals(mellevel.alpha.service.AppUsageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        tasks = (android.view.ViewGroup) Robolectric.buildActivity(OfferDetailActivity.class, new Intent(app, OfferDetailActivity.class)
                .putExtra("offer", OfferDbHandler.getInstance(app).fromPackageName("com.example.dailysteps"))).setup().get()
                .findViewById(R.id.task_list);
        assertEquals("INSTALL", text(tasks.getChildAt(0), R.id.task_button));
        assertEquals("USE APP", text(tasks.getChildAt(1), R.id.task_button));
    }

    /**
     * Completes task 13, the Quick Notes review, through the API and waits until the wallet holds
     * 5.
     */
    private void completeReviewTask() throws Exception {
        fetchOffers();
        new UpdateTaskAPI(app, (Task) TaskDbHandler.getInstance(app).get(13)).call();
        await(() -> app.getPrefManager().getWalletAmount() == 5f);
    }

    @Test
    public void historyListsTransactionsOrToastsWhenThereAreNone() throws Exception {
        signIn();
        MainActivity main = openMain();
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        await(() -> !spinner.isRefreshing());
        // The first visit finds no transactions and shows a toast; the second visit is left while
        // its request is still running.
        open(main, R.id.nav_history);
        await(() -> "No Transactions yet. :(".equals(ShadowToast.getTextOfLatestToast()));
        open(main, R.id.nav_history);
        leaveBeforeTheAnswer(main);

        completeReviewTask();
        Fragment history = open(main, R.id.nav_history);
        assertEquals("History", ((Toolbar) history.getView().findViewById(R.id.toolbar)).getTitle());
        final RecyclerView rows = (RecyclerView) history.getView().findViewById(R.id.recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 1);
        // Measure specs of zero are unspecified, which is enough for the list to create the row
        // views read below.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Review Quick Notes", text(rows.getChildAt(0), R.id.transaction_title));
        assertEquals("\u20b9 5.0", text(rows.getChildAt(0), R.id.transaction_amount));

        // Detaching and attaching recreate the fragment's view, which fetches again behind a
        // progress dialog; afterwards the list must still hold the one transaction.
        main.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        final Dialog fetching = ShadowDialog.getLatestDialog();
        await(() -> !fetching.isShowing());
        assertEquals(1, ((RecyclerView) history.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Another screen is opened while the current one's request runs; its answer must not crash. */
    private void leaveBeforeTheAnswer(MainActivity main) throws Exception {
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        open(main, R.id.nav_refer);
        await(() -> !waiting.isShowing());
    }

    private static String awaitAnswer() throws Exception {
        // A progress dialog is also an AlertDialog, so it is skipped, and only a dialog carrying
        // the answer counts.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void redeemChecksTheFormAndShowsTheServersMessage() throws Exception {
        final String mobile = signIn();
        completeReviewTask();
        MainActivity main = openMain();
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        await(() -> !spinner.isRefreshing());
        open(main, R.id.nav_redeem);
        TextInputLayout amount = (TextInputLayout) main.findViewById(R.id.amount_text_input);
        TextInputLayout number = (TextInputLayout) main.findViewById(R.id.mobile_number_text_input);
        Button redeem = (Button) main.findViewById(R.id.recharge_button);
        assertEquals("\u20b9 5.0", text(main.findViewById(R.id.container), R.id.balance_textview));
        assertEquals(mobile, number.getEditText().getText().toString());

        // The checks come in order: empty amount, non-numeric amount, then a malformed number, and
        // none of them may open a dialog.
        redeem.performClick();
        assertEquals("Mandatory field.", amount.getError());
        amount.getEditText().setText("4a");
        redeem.performClick();
        assertEquals("Invalid amount!", amount.getError());
        amount.getEditText().setText("4");
        number.getEditText().setText("+91123");
        redeem.performClick();
        assertEquals("Invalid mobile number!", number.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        number.getEditText().setText(mobile);
        redeem.performClick();
        // Redeeming 4 from a balance of 5 leaves 1 in the wallet.
        assertEquals("\u20b94 will be sent to " + mobile + ".", awaitAnswer());
        assertEquals(1f, app.getPrefManager().getWalletAmount(), 0);

        // Resetting clears the earlier answer so awaitAnswer waits for the new one; 2 is more than
        // the remaining 1, is refused, and leaves the wallet unchanged.
        ShadowAlertDialog.reset();
        amount.getEditText().setText("2");
        redeem.performClick();
        assertTrue(awaitAnswer().startsWith("Redeem refused"));
        assertEquals(1f, app.getPrefManager().getWalletAmount(), 0);
        // Leaving the screen before this answer arrives must not stop the redemption, which still
        // brings the wallet to zero.
        amount.getEditText().setText("1");
        redeem.performClick();
        leaveBeforeTheAnswer(main);
        assertEquals(0f, app.getPrefManager().getWalletAmount(), 0);
    }

    @Test
    public void referShowsTheServersCodeAndSharesTheLink() throws Exception {
        final String mobile = signIn();
        // A stale local code is stored first, so the screen must show the one the server returns.
        app.getPrefManager().setReferralCode("old");
        MainActivity main = openMain();
        final Fragment refer = open(main, R.id.nav_refer);
        final String code = server.getUser(mobile).referralCode;
        await(() -> code.equals(text(refer.getView(), R.id.referral_code_text_view)));
        refer.getView().findViewById(R.id.share_fab).performClick();
        // The share button starts an activity whose EXTRA_INTENT holds the share intent carrying
        // the text with the referral link.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hey buddy!! Checkout Mellevel Alpha: " + server.getBaseUrl() + "r/" + code,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Update Now opens the store; Later, shown only when the update is not forced, closes. */
    private static void updateOrLater(MainActivity main, boolean forced) {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // A forced dialog cannot be cancelled, and its Later button is invisible rather than gone.
        assertEquals(forced, !shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.positive_button).performClick();
        // Update Now opens the store page for this app's own package, whether or not the update is
        // forced.
        assertEquals("market://details?id=mellevel.alpha", shadowOf(main).getNextStartedActivity().getDataString());
        View later = dialog.findViewById(R.id.negative_button);
        assertEquals(forced ? View.INVISIBLE : View.VISIBLE, later.getVisibility());
        if (!forced) {
            later.performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void messageDialogsOpenTheStoreAndCloseUnlessForced() throws Exception {
        signIn();
        MainActivity main = openMain();
        // AppUpdateAndMessageUtil and HomeFragment must show the same dialog, so both are checked
        // with the same helper, forced and not.
        new AppUpdateAndMessageUtil(main).showAlertDialog("Hello", false);
        assertEquals("Hello", text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), R.id.id_message));
        updateOrLater(main, false);
        new AppUpdateAndMessageUtil(main).showAlertDialog("Update", true);
        updateOrLater(main, true);

        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        home.showAlertDialog("Update", false);
        updateOrLater(main, false);
        home.showAlertDialog("Update", true);
        updateOrLater(main, true);
    }
}
