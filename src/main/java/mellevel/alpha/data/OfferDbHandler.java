/*
 * Reads and writes offer rows, mostly through the content resolver so that the provider sends
 * change notifications, and turns cursors into Offer and Task models. insertOrUpdate is the
 * exception: the provider calls it inside a bulk-insert transaction, and it writes directly to the
 * shared database after looking the row up through the provider. Deleting an offer also deletes
 * its tasks by offer_id. getAll and the cursor loader list offers by sort_order, highest first.
 */
package mellevel.alpha.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import mellevel.alpha.data.model.BaseModel;
import mellevel.alpha.data.model.Offer;
import mellevel.alpha.data.model.Task;
import mellevel.alpha.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class OfferDbHandler extends BaseDbHandler {

    public static final String TABLE_NAME = "offer";
    public static final String COL_NAME = "name";
    public static final String COL_THUMBNAIL = "thumbnail";
    public static final String COL_COVER = "cover";
    public static final String COL_BRAND_COLOR = "brand_color";
    public static final String COL_INSTRUCTION = "instruction";
    public static final String COL_PACKAGE_NAME = "package_name";
    public static final String COL_SORT_ORDER = "sort_order";
    public static final String COL_IS_HOT = "is_hot";
    public static final String COL_HOT_TEXT = "hot_text";

    /**
     * Projection shared by getAll, the cursor loader and fromPackageName, listing every column of
     * CREATE_TABLE.
     */
    public static final String[] FIELDS = new String[]{
            "_id",
            COL_NAME,
            COL_THUMBNAIL,
            COL_COVER,
            COL_BRAND_COLOR,
            COL_INSTRUCTION,
            COL_PACKAGE_NAME,
            COL_SORT_ORDER,
            COL_IS_HOT,
            COL_HOT_TEXT,
            "created_at",
            "updated_at"
    };

    public static final String CREATE_TABLE = "CREATE TABLE offer(name TEXT NOT NULL," +
            "thumbnail TEXT NOT NULL," +
            "cover TEXT NOT NULL," +
            "brand_color TEXT NOT NULL," +
            "instruction TEXT NOT NULL," +
            "package_name TEXT NOT NULL," +
            "sort_order INTEGER DEFAULT 0," +
            "is_hot INTEGER DEFAULT 0," +
            "hot_text TEXT DEFAULT ''," +
            "_id INTEGER PRIMARY KEY," +
            "created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))," +
            "updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";
    private static OfferDbHandler singleton;
    private final String TAG = OfferDbHandler.class.getSimpleName();
    private Context context;

    public OfferDbHandler(Context context) {
        this.context = context;
    }

    /**
     * Keeps the first context passed in for every later call.
     */
    public static OfferDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new OfferDbHandler(context);
        }
        return singleton;
    }

    Uri buildOfferUri(long _id) {
        return AppContentProvider.URI_OFFER.buildUpon().appendPath(_id + "").build();
    }

    public void bulkInsert(List<Offer> data) {
        ContentValues[] values = new ContentValues[data.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = data.get(i).getContent(true);
        bulkInsert(values);
    }

    public void bulkInsert(ContentValues[] values) {
        context.getContentResolver().bulkInsert(AppContentProvider.URI_OFFER, values);
    }

    @Override
    public void delete(BaseModel item) {
        // The offer row goes first, then every task whose offer_id matches, each through the
        // provider so observers hear of the removed rows.
        context.getContentResolver().delete(AppContentProvider.URI_OFFER, "_id = " + item.getId(), null);
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "offer_id = " + item.getId(), null);
    }

    public Offer fromPackageName(String packageName) {
        Cursor cursor = context.getContentResolver().query(
                AppContentProvider.URI_OFFER,
                FIELDS,
                COL_PACKAGE_NAME + " = ?",
                new String[]{packageName},
                null);
        // The schema does not make package_name unique, so only the first row the provider returns
        // is used.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Offer item = new Offer(cursor);
        cursor.close();
        return item;
    }

    @Override
    public BaseModel get(long _id) {
        Cursor cursor = context.getContentResolver().query(buildOfferUri(_id), null, null, null, null);
        Offer item = null;
        // The single-row URI returns at most one row, since _id is the primary key.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            item = new Offer(cursor);
        }
        cursor.close();
        return item;
    }

    public Cursor getAll() {
        // The caller receives an open cursor and must close it.
        return context.getContentResolver().query(
                AppContentProvider.URI_OFFER, FIELDS, null, null, COL_SORT_ORDER + " DESC");
    }

    public Loader<Cursor> getAllCursorLoader() {
        // The provider sets URI_OFFER as the notification URI, so offer and task changes that
        // notify it make the loader reload.
        return new CursorLoader(context, AppContentProvider.URI_OFFER, FIELDS, null, null,
                COL_SORT_ORDER + " DESC");
    }

    public Set<String> getOffersPackages() {
        // Duplicate package names collapse into one entry of the set.
        Cursor cursor = getAll();
        Set<String> set = new HashSet<>();
        while (cursor.moveToNext()) {
            set.add(new Offer(cursor).getPackageName());
        }
        cursor.close();
        return set;
    }

    public List<Task> getTasks(long offer_id) {
        // Tasks are ordered by _order, with type breaking ties, both ascending.
        Cursor cursor = context.getContentResolver().query(
                AppContentProvider.URI_TASK, null, "offer_id = " + offer_id, null,
                "_order ASC, type ASC");
        List<Task> tasks = new ArrayList<>();
        while (cursor.moveToNext())
            tasks.add(new Task(cursor));
        cursor.close();
        return tasks;
    }

    public List<Task> getTasks(Offer mOffer) {
        return getTasks(mOffer.getId());
    }

    @Override
    public void insert(BaseModel data) {
        context.getContentResolver().insert(AppContentProvider.URI_OFFER, data.getContent(true));
    }

    public long insertOrUpdate(ContentValues value) {
        // getAsLong gives null when no _id is present, and unboxing that throws a
        // NullPointerException, so every value passed in needs an _id.
        long _id = value.getAsLong("_id");
        BaseModel item = get(_id);
        if (item != null) {
            // Dropping _id and created_at keeps an existing row's id and creation time; only
            // updated_at is refreshed.
            if (value.containsKey("_id")) value.remove("_id");
            if (value.containsKey("created_at")) value.remove("created_at");
            value.put("updated_at", DateTimeUtil.getNowDateTime());
            SQLiteDatabase db = DatabaseHandler.getInstance(context).getWritableDatabase();
            // This branch returns the number of rows updated, while the insert branch returns the
            // new row id or -1; the provider counts any result other than -1.
            return db.update(TABLE_NAME, value, "_id = " + item.getId(), null);
        } else {
            value.put("created_at", DateTimeUtil.getNowDateTime());
            value.put("updated_at", DateTimeUtil.getNowDateTime());
            SQLiteDatabase db = DatabaseHandler.getInstance(context).getWritableDatabase();
            return db.insert(TABLE_NAME, null, value);
        }
    }

    @Override
    public void update(BaseModel data) {
        // Going through the single-row URI makes the provider add the _id filter to the where
        // clause and refresh updated_at.
        context.getContentResolver().update(buildOfferUri(data.getId()), data.getContent(false), null, null);
    }
}
