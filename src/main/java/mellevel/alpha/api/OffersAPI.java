/*
 * The offers answer is parsed in one pass, collecting each offer's columns and the tasks of
 * supported types. Offers are written before tasks, and the summary figures after both, before
 * success is reported. A missing required key throws JSONException, which BaseAPI turns into
 * onError, and any rows already written at that point stay.
 */
package mellevel.alpha.api;

import android.content.ContentValues;
import android.content.Context;

import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.EndPoints;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.AppContentProvider;
import mellevel.alpha.data.OfferDbHandler;
import mellevel.alpha.util.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the offers and their tasks through the provider's bulk inserts, and the totals, wallet,
 * task counts and review suggestion in preferences. Tasks of an unsupported type are not kept.
 */
public class OffersAPI extends BaseAPI {
    /**
     * These are the columns copied from each task object. used_time and session_start_time are not
     * among them, so updating a resent task never overwrites those columns.
     */
    private static final String[] TASK_FIELDS = {"_id", "offer_id", "name", "type", "amount", "status",
            "error", "instruction", "url", "session_timeout", "use_time", "_order"};
    private final Context context;

    public OffersAPI(Context context) {
        this.context = context;
    }

    /**
     * The columns that the object carries, as the provider's values.
     */
    private static ContentValues toValues(JSONObject object, String[] columns) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            // Absent or JSON-null keys are skipped rather than stored as null, so an update keeps
            // that column's current value. Every value is put as a string: for example, {"type":
            // 1, "url": null} gives type "1" and no url.
            if (object.has(column) && !object.isNull(column)) values.put(column, object.getString(column));
        }
        return values;
    }

    @Override
    public void call() {
        post(EndPoints.OFFERS_API, new HashMap<String, String>());
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        JSONArray offers = response.getJSONArray("offers");
        ContentValues[] offerValues = new ContentValues[offers.length()];
        List<ContentValues> taskValues = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            offerValues[i] = toValues(offer, OfferDbHandler.FIELDS);
            JSONArray tasks = offer.getJSONArray("tasks");
            for (int j = 0; j < tasks.length(); j++) {
                JSONObject task = tasks.getJSONObject(j);
                // Tasks whose type is not in SUPPORTED_TASK_TYPE are dropped here and never
                // stored, while their offer is still kept.
                if (AppConfig.SUPPORTED_TASK_TYPE.contains(task.getInt("type")))
                    taskValues.add(toValues(task, TASK_FIELDS));
            }
        }
        // Offers go in first so their rows already exist when the tasks that carry their offer_id
        // are written.
        OfferDbHandler.getInstance(context).bulkInsert(offerValues);
        context.getContentResolver().bulkInsert(AppContentProvider.URI_TASK,
                taskValues.toArray(new ContentValues[0]));

        // The totals go last: their change redraws Home's figures, the counts among them.
        PrefManager prefManager = MyApplication.getInstance().getPrefManager();
        prefManager.setKeyTotalTasks(response.getInt("total_tasks"));
        prefManager.setKeyTotalCompletedTasks(response.getInt("total_completed_tasks"));
        prefManager.setWalletAmount((float) response.getDouble("wallet"));
        prefManager.setReviewSuggestions(response.getString("review_suggestion"));
        prefManager.setInPrefereneTotalOfferAmount((float) response.getDouble("total_offer_amount"));
        prefManager.setInPrefereneTotalEarnedAmount((float) response.getDouble("total_earned"));
        if (apiListener != null) apiListener.onSuccessful();
    }
}
