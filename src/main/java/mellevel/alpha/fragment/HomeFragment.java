/*
 * Shows the home screen: wallet, earnings progress and a fanned card list of offers read from the
 * local offer database. The list starts from a direct cursor query and is then fed by a cursor
 * loader. Pull-to-refresh, or an automatic timed check when the screen was not opened from a
 * notification, calls the offers API. The earnings views are filled from preferences, and this
 * fragment's preference listener refreshes them when the wallet, offer total or earned keys
 * change. The app bar offset decides whether pull-to-refresh is allowed.
 */
package mellevel.alpha.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cleveroad.fanlayoutmanager.FanLayoutManager;
import com.cleveroad.fanlayoutmanager.FanLayoutManagerSettings;
import com.cleveroad.fanlayoutmanager.callbacks.FanChildDrawingOrderCallback;

import mellevel.alpha.R;
import mellevel.alpha.activity.OfferDetailActivity;
import mellevel.alpha.adapter.OfferAdapter;
import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.OffersAPI;
import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.util.NotificationUtil;
import mellevel.alpha.util.PrefManager;
import mellevel.alpha.util.RecyclerTouchListener;

import java.util.Date;

/**
 * This class home fragment for displaying card view recycler view and wallet money
 */
public class HomeFragment extends BaseFragment
        implements  SharedPreferences.OnSharedPreferenceChangeListener,
        AppBarLayout.OnOffsetChangedListener {

    private RecyclerView recyclerView;
    private OfferAdapter adapter;
    private FanLayoutManager fanLayoutManager;

    TextView walletAmountText;
    TextView totalOfferText;
    TextView completedTasksText;
    ProgressBar progressBar;
    Drawable progressDrawable;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the cursor the adapter was given, either the initial query or the latest loader
     * result, and is the cursor taps read offers from.
     */
    private Cursor cursor;

    private PopupWindow mPopupWindow;

    /**
     * Created on the first fetch and reused for every later refresh.
     */
    private OffersAPI offersAPI;

    public HomeFragment() {}

    /**
     * Reuses one OffersAPI instance but sets a new listener on every call. The spinner is cleared
     * on every result.
     */
    private void fetchOffers() {
        swipeRefreshLayout.setRefreshing(true);
        if(offersAPI == null) {
            offersAPI = new OffersAPI(getActivity());
        }
        // Each call replaces the listener, so only the latest one gets the result; parsed data is
        // ignored here because the list changes only through the cursor loader.
        offersAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onVolleyError(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String error) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccessful() {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onParsedData(Object object) {

            }
        });
        offersAPI.call();
    }

    private void setProgressYouEarned(){
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(false);
        // Both preference values are cast to int before dividing, so fractions are dropped; for
        // example, 499.9 becomes 499.
        int totalOfferAmount = (int)MyApplication.getInstance().getPrefManager()
                .getFromPreferenceTotalOfferAmount();
        int totalEarnAmount = (int)MyApplication.getInstance().getPrefManager()
                .getFromPreferenceTotalEarnedAmount();
        // Example: 125 earned of 500 gives 0.25 × 100 = 25 percent. With an offer total of 0, the
        // float division gives NaN, which casts to progress 0, or infinity, which casts to
        // Integer.MAX_VALUE and is clamped by the bar to its maximum.
        float per = ((float)totalEarnAmount/totalOfferAmount)*100;
        progressBar.setProgress((int)per);
        walletAmountText.setText("₹ "+MyApplication.getInstance().getPrefManager().getWalletAmount());
        totalOfferText.setText("₹ " + totalOfferAmount);
        int totalTask = MyApplication.getInstance().getPrefManager().getKeyTotalTasks();
        int completedTask = MyApplication.getInstance().getPrefManager().getKeyTotalCompletedTasks();
        completedTasksText.setText(completedTask+" tasks completed of "+totalTask);
    }

    LinearLayout homeLayout;

    /**
     * On first creation, onCreateView calls this before toolbar is assigned, so the null check
     * skips the title there; later wallet preference changes set it.
     */
    private void setTitle(){
        if (toolbar != null)
            toolbar.setTitle("\u20b9 " + MyApplication.getInstance().getPrefManager().getWalletAmount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_home_fragment, menu);
        //changing the color of the indicator
        for (int k = 0; k < menu.size(); k++) {
            // Each icon is wrapped so the tint applies through DrawableCompat, then set back on
            // its item.
            Drawable drawable = menu.getItem(k).getIcon();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(MyApplication.getInstance(), R.color.menu_icon));
            menu.getItem(k).setIcon(drawable);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called so BaseFragment records the container it needs for the drawer lookup in
        // onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        homeLayout = view.findViewById(R.id.home_fragment_LinLay);
        setTitle();

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // Loaded before setProgressYouEarned, which applies it to the bar.
        progressDrawable = getResources().getDrawable(R.drawable.custom_progressbar_home);

        walletAmountText = view.findViewById(R.id.you_earn_textview);
        totalOfferText = view.findViewById(R.id.can_earnTV);
        completedTasksText = view.findViewById(R.id.textview_totalcompleted_outof);
        progressBar = view.findViewById(R.id.progress_bar);
        // Must run after the three text views and the bar are found, since it writes to all of
        // them.
        setProgressYouEarned();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The offer is read from the cursor at the tap, so a cursor that the loader swaps in
                // before the delayed runnable runs, 100 ms later, cannot change it.
                if(cursor.moveToPosition(position)) {
                    final Offer offer = new Offer(cursor);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getActivity(), OfferDetailActivity.class );
                            i.putExtra("offer", offer);
                            startActivity(i);
                            MyApplication.getInstance().trackEvent("Offer", "Click", "Offer Name -" + offer.getName());
                        }
                    }, 100);
                }
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // item configuration
        FanLayoutManagerSettings fanLayoutManagerSettings = FanLayoutManagerSettings
                .newBuilder(getContext())
                        //-----------------------item configurations ----------------------
                .withFanRadius(true)
                .withAngleItemBounce(2.0F)
                .withViewHeightDp(230)
                .withViewWidthDp(197)
                .build();
        // Queried synchronously so the adapter and the tap handler have rows before the loader's
        // first result arrives.
        cursor = OfferDbHandler.getInstance(getActivity()).getAll();
        fanLayoutManager = new FanLayoutManager(getContext(), fanLayoutManagerSettings);
        recyclerView.setLayoutManager(fanLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new OfferAdapter(getActivity(), cursor);
        recyclerView.setAdapter(adapter);
        recyclerView.setChildDrawingOrderCallback(new FanChildDrawingOrderCallback(fanLayoutManager));

        // Loader 0 delivers fresh cursors from the offer database. onLoadFinished also updates the
        // cursor field so taps index the same rows the adapter shows, and on reset the adapter
        // drops its cursor.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return OfferDbHandler.getInstance(getContext()).getAllCursorLoader();
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                adapter.swapCursor(data);
                cursor = data;
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                adapter.swapCursor(null);
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchOffers();
            }
        });

        // The flag comes from the notification intent built in MyFcmListenerService; a launch from
        // a notification skips the automatic fetch below.
        Intent intent = getActivity().getIntent();
        // Check for from_notification boolean extra and handle the flow
        if (!intent.getBooleanExtra(NotificationUtil.EXTRA_IS_FROM_NOTIFICATION, false)) {
            //check last time when offer updated
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is marked before fetching, so whether the fetch succeeds or
                    // fails, the next automatic fetch waits another full period.
                    if( (new Date().getTime() -
                            MyApplication.getInstance().getPrefManager().getAutoOfferFetchTimestamp())
                            > AppConfig.AUTO_FETCH_OFFER_TIME_PERIOD) {
                        swipeRefreshLayout.setRefreshing(true);
                        MyApplication.getInstance().getPrefManager().markAutoOfferFetchTimestamp();
                        fetchOffers();
                    }
                }
            });
        }

        // Registers this fragment for the preference changes handled in onSharedPreferenceChanged.
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action, and other items go to the default
            // handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The offset listener is added in onResume and removed here, so it is attached only while
        // the fragment is resumed and never twice.
        super.onPause();
        ((AppBarLayout) getView().findViewById(R.id.app_bar)).removeOnOffsetChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppBarLayout) getView().findViewById(R.id.app_bar)).addOnOffsetChangedListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Respond to Shared Preference change to update the toolbar data
        if (key.equals(PrefManager.KEY_WALLET_AMOUNT)) {
            setTitle();
        }
        if (key.equals(PrefManager.KEY_TOTAL_OFFER_AMOUNT)) {
            setProgressYouEarned();
        }
        if (key.equals(PrefManager.KEY_TOTAL_EARNED)) {
            setProgressYouEarned();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 means the app bar is fully expanded; any collapse gives a negative offset and
        // disables pull-to-refresh until the bar is expanded again.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    /**
     * The negative button is hidden in forced mode, and a forced dialog also cannot be dismissed
     * with back or an outside touch. Update Now opens the store in both modes.
     */
    public void showAlertDialog(String message, final boolean force) {

        // Inflated without a parent because setView attaches it to the dialog below.
        View msgView = LayoutInflater.from(getActivity()).inflate(R.layout.message_popup, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        TextView messageText = msgView.findViewById(R.id.id_message);

        Button negativeButton = msgView.findViewById(R.id.negative_button);
        Button positiveButton = msgView.findViewById(R.id.positive_button);

        if (force) {
            // INVISIBLE keeps the hidden button's space, so the layout does not shift.
            negativeButton.setVisibility(View.INVISIBLE);
            positiveButton.setText("Update Now");
            alertDialog.setCancelable(false);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setText("Update Now");
        }

        messageText.setText(message);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Update this application from play store
                final String appPackageName = getActivity().getApplicationContext().getPackageName();

                // The market: link needs a store app; when no activity handles it, the same
                // package id opens as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
            }
        });

        // Showing Alert Message
        alertDialog.setView(msgView);
        // The view must be set before show, since the dialog was created empty.
        alertDialog.show();

    }
}
