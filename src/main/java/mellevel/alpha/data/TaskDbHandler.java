/*
 * Task models are mapped to provider calls on the task URI, with a per-row URI built from the id
 * for get and update. Only insertOrUpdate opens the SQLCipher database directly. It chooses update
 * or insert by whether get finds the id, and stamps updated_at, plus created_at on insert.
 * getUsageTasks selects the tasks that still have use time left.
 */
package mellevel.alpha.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import mellevel.alpha.data.model.BaseModel;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Task table access, in OfferDbHandler's way: reads and single-row writes go through the
 * provider, insertOrUpdate straight to the database inside the provider's bulk transaction.
 */
public class TaskDbHandler extends BaseDbHandler {

    public static final String TABLE_NAME = "task";
    private static TaskDbHandler singleton;
    private Context context;

    public TaskDbHandler(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept and used for every later call.
     */
    public static TaskDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new TaskDbHandler(context);
        }
        return singleton;
    }

    /**
     * For example, id 42 gives URI_TASK with "/42" appended, the single-row form that get and
     * update use.
     */
    Uri buildTaskUri(long _id) {
        return AppContentProvider.URI_TASK.buildUpon().appendPath(_id + "").build();
    }

    @Override
    public void delete(BaseModel item) {
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "_id = ?", new String[]{item.getId() + ""});
    }

    @Override
    public BaseModel get(long _id) {
        Cursor cursor = context.getContentResolver().query(buildTaskUri(_id), null, null, null, null);
        Task item = null;
        // When no row matches, item stays null, and insertOrUpdate relies on that null to choose
        // insert.
        if (cursor.moveToFirst()) {
            item = new Task(cursor);
        }
        cursor.close();
        return item;
    }

    public Offer getOffer(Task task) {
        return (Offer) OfferDbHandler.getInstance(context).get(task.getOfferId());
    }

    /**
     * Pending install or use tasks that still have use time left.
     */
    public List<Task> getUsageTasks() {
        // For example, use_time 300 with used_time 120 is included, while 300 with 300 is not.
        // Rows come back ordered by _order.
        Cursor cursor = context.getContentResolver().query(AppContentProvider.URI_TASK, null,
                "status = 0 AND type IN (1, 2) AND use_time > used_time", null, "_order ASC");
        List<Task> tasks = new ArrayList<>();
        while (cursor.moveToNext())
            tasks.add(new Task(cursor));
        cursor.close();
        return tasks;
    }

    @Override
    public void insert(BaseModel data) {
        context.getContentResolver().insert(AppContentProvider.URI_TASK, data.getContent(true));
    }

    /**
     * A known _id updates only the columns that the values carry, so the local progress
     * (used_time, session_start_time) of a task the server sends again stays.
     */
    public long insertOrUpdate(ContentValues value) {
        // The values must carry _id. getAsLong parses the string that OffersAPI stores there.
        long _id = value.getAsLong("_id");
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getWritableDatabase();
        value.put("updated_at", DateTimeUtil.getNowDateTime());
        if (get(_id) != null) {
            // _id is removed so the update sets only the sent columns. This path returns the count
            // of rows changed, while the insert path returns the new row's id.
            value.remove("_id");
            return db.update(TABLE_NAME, value, "_id = ?", new String[]{_id + ""});
        }
        value.put("created_at", DateTimeUtil.getNowDateTime());
        return db.insert(TABLE_NAME, null, value);
    }

    @Override
    public void update(BaseModel data) {
        context.getContentResolver().update(buildTaskUri(data.getId()), data.getContent(false), null, null);
    }

    public void updateStatus(long _id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(buildTaskUri(_id), values, null, null);
    }
}
