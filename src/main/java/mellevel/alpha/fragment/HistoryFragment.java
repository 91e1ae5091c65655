package mellevel.alpha.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;

import mellevel.alpha.R;
import mellevel.alpha.adapter.HistoryAdapter;
import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.HistoryAPI;
import mellevel.alpha.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists wallet transactions fetched once per view creation, showing a blocking progress dialog
 * until a result or error arrives.
 */
public class HistoryFragment  extends BaseFragment implements BaseAPI.ApiListener {

    private String TAG =  HistoryFragment.class.getSimpleName();

    RecyclerView recyclerView;
    HistoryAdapter adapter;
    ProgressDialog progressDialog;

    /**
     * The adapter holds this same array, so rows put here appear after notifyDataSetChanged.
     */
    JSONArray transactions = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps BaseFragment's saved container for the drawer setup in onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        View mRoot = inflater.inflate(R.layout.fragment_history, container, false);

        toolbar = mRoot.findViewById(R.id.toolbar);
        toolbar.setTitle("History");

        recyclerView = mRoot.findViewById(R.id.recycler_view);
        // Each view gets its own array, so a view recreated from the back stack lists the rows
        // once.
        transactions = new JSONArray();
        adapter = new HistoryAdapter(getActivity(), transactions);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The dialog cannot be cancelled, so every result path must dismiss it.
        progressDialog = ProgressDialog.show(getActivity(), "Please wait ...","Fetching ...", true);
        progressDialog.setCancelable(false);

        HistoryAPI historyAPI = new HistoryAPI();
        historyAPI.setApiListener(this);
        historyAPI.call();

        return mRoot;
    }

    @Override
    public void onVolleyError(VolleyError error) {
        progressDialog.dismiss();
    }

    @Override
    public void onError(String error) {
        progressDialog.dismiss();
    }

    @Override
    public void onSuccessful() {

    }

    @Override
    public void onParsedData(Object object) {
        // An empty result shows a toast and leaves the list as it is. Once the screen is left,
        // only the dialog is dismissed.
        progressDialog.dismiss();
        if (getActivity() == null) return;
        JSONArray jsonArray = (JSONArray)object;
        if(jsonArray.length() == 0) {
            Toast.makeText(getActivity(), "No Transactions yet. :(", Toast.LENGTH_SHORT).show();
        }
        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                // Rows are appended to this view's array. A row that cannot be read is reported and
                // skipped, and the others are still added.
                transactions.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                MyApplication.getInstance().trackException(e);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
