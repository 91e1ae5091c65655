/*
 * Shows the user's referral code and message and lets them share a referral link through the
 * system share sheet. onCreateView first renders the code and message stored in preferences, then
 * registers a preference listener that re-renders them when either key changes. It then starts a
 * ReferralAPI call. The share button builds a plain-text message from the app name and
 * EndPoints.getReferUrl() and opens a chooser.
 */
package mellevel.alpha.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mellevel.alpha.R;
import mellevel.alpha.api.ReferralAPI;
import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.util.PrefManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class ReferFragment extends BaseFragment {

    final String tag = ReferFragment.class.getSimpleName();
    private Button shareButton;

    private TextView referCodeTextView;
    private TextView referMessageTextView;

    public ReferFragment() {
        // Required empty public constructor
    }

    private void referClicked() {
        // The message is the app-name string resource followed by the refer URL. It needs
        // getActivity() to be non-null, so it only works while the fragment is attached.
        String referText = "Hey buddy!! Checkout " + getActivity().getResources().getString(R.string.app_name) + ": " + EndPoints.getReferUrl();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, referText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Refer App"));
    }

    private void renderTextViews() {
        // Both text views read directly from PrefManager, so they always show the stored values
        // rather than anything held by the fragment.
        referCodeTextView.setText(MyApplication.getInstance().getPrefManager().getReferralCode());
        referMessageTextView.setText(MyApplication.getInstance().getPrefManager().getReferralMessage());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_refer, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("Refer");

        referCodeTextView = view.findViewById(R.id.referral_code_text_view);
        referMessageTextView = view.findViewById(R.id.refer_message_text_view);

        // Renders the stored values at once, so the views are filled even before any preference
        // change arrives.
        renderTextViews();
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(PrefManager.KEY_REFERRAL_MESSAGE) || key.equals(PrefManager.KEY_REFERRAL_CODE))
                    renderTextViews();
            }
        });

        shareButton = view.findViewById(R.id.share_fab);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                referClicked();
            }
        });
        // The API call is started after the listener is in place.
        ReferralAPI api = new ReferralAPI(getActivity());
        api.call();
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Both referral keys share one case body, which falls through to break; any other
                // key is ignored.
                switch (key) {
                    case PrefManager.KEY_REFERRAL_MESSAGE:
                    case PrefManager.KEY_REFERRAL_CODE: {
                        renderTextViews();
                    }
                    break;
                }

            }
        });
        return view;
    }

}
