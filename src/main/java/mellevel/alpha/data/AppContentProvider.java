/*
 * Exposes the SQLCipher-backed offer and task tables through a content provider. It maps URIs for
 * a whole table, or for one row by numeric id, to calls on the shared database from
 * DatabaseHandler. Inserts stamp created_at and updated_at, and updates refresh updated_at. Task
 * changes also notify observers of the offer URI. Bulk inserts pass each row to the table
 * handler's insertOrUpdate inside one transaction. Insert and delete accept only whole-table URIs,
 * while query, update and getType also accept single-row URIs.
 */
package mellevel.alpha.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import mellevel.alpha.app.MyApplication;
import mellevel.alpha.util.DateTimeUtil;

import net.sqlcipher.database.SQLiteDatabase;

public class AppContentProvider extends ContentProvider {
    private final static String AUTHORITY = "mellevel.alpha.provider";
    private final static String SCHEME = "content://";
    private final static String OFFER_SCHEMA = SCHEME + AUTHORITY + "/offer";
    private final static String TASK_SCHEMA = SCHEME + AUTHORITY + "/task";

    public static final Uri URI_OFFER;
    public static final Uri URI_TASK;

    static {
        URI_OFFER = Uri.parse(OFFER_SCHEMA);
        URI_TASK = Uri.parse(TASK_SCHEMA);
    }

    /**
     * Match codes returned by uriMatcher; the whole-table and single-row forms of each table get
     * distinct codes.
     */
    private final int OFFER_ALL = 1;
    private final int OFFER_SINGLE = 2;
    private final int TASK_ALL = 3;
    private final int TASK_SINGLE = 4;
    private final UriMatcher uriMatcher = buildUriMatcher();
    private String TAG = AppContentProvider.class.getSimpleName();

    private UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "offer", OFFER_ALL);
        // '#' matches only a numeric segment, so offer/12 gives OFFER_SINGLE while offer/abc falls
        // through to NO_MATCH and the default branches.
        matcher.addURI(AUTHORITY, "offer/#", OFFER_SINGLE);
        matcher.addURI(AUTHORITY, "task", TASK_ALL);
        matcher.addURI(AUTHORITY, "task/#", TASK_SINGLE);
        return matcher;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // OfferDbHandler.insertOrUpdate writes through this same helper's database, so offer rows
        // fall inside the transaction begun below.
        SQLiteDatabase database = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
        int rowsInserted = 0;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                database.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        long newID = OfferDbHandler.getInstance(getContext()).insertOrUpdate(cv);
                        // For offers, insertOrUpdate returns the new row id on insert, the
                        // affected row count on update, and -1 only for a failed insert, so an
                        // update touching zero rows still counts here.
                        if (newID != -1) rowsInserted++;
                    }
                    // Without this call endTransaction rolls back, so an exception on any row
                    // discards the whole batch.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Observers are notified once per batch, after the commit.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case TASK_ALL:
                database.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        long newID = TaskDbHandler.getInstance(getContext()).insertOrUpdate(cv);
                        if (newID != -1) rowsInserted++;
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(URI_OFFER, null);
                break;
            default:
                // The base implementation calls insert for each value, and insert rejects any URI
                // other than the two table URIs.
                return super.bulkInsert(uri, values);
        }
        return rowsInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseHandler.getInstance(this.getContext()).getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                // Selection and arguments go straight to the table, so a null selection deletes
                // every row.
                count = db.delete(OfferDbHandler.TABLE_NAME, selection, selectionArgs);
                break;
            case TASK_ALL:
                count = db.delete(TaskDbHandler.TABLE_NAME, selection, selectionArgs);
                // A filtered delete that removed nothing skips both notifications, while an
                // unfiltered delete notifies even when the table was already empty.
                if (selection != null && count == 0) break;
                getContext().getContentResolver().notifyChange(URI_OFFER, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // The same rule applies to the URI itself: notify on a null selection or a nonzero count.
        if (selection == null || count != 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                return "vnd.android.cursor.dir/mellevel.alpha.provider.offer";
            case OFFER_SINGLE:
                return "vnd.android.cursor.item/mellevel.alpha.provider.offer";
            case TASK_ALL:
                return "vnd.android.cursor.dir/mellevel.alpha.provider.task";
            case TASK_SINGLE:
                return "vnd.android.cursor.item/mellevel.alpha.provider.task";
        }
        throw new UnsupportedOperationException("Unknown Uri : " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = DatabaseHandler.getInstance(this.getContext()).getWritableDatabase();
        // These timestamps overwrite any created_at or updated_at the caller supplied.
        values.put("created_at", DateTimeUtil.getNowDateTime());
        values.put("updated_at", DateTimeUtil.getNowDateTime());
        Uri item = null;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                long id = db.insert(OfferDbHandler.TABLE_NAME, null, values);
                // -1 is the failure code from insert; an id of 0 is rejected as well.
                if (id > 0) item = ContentUris.withAppendedId(URI_OFFER, id);
                else throw new SQLException("Failed to insert row : " + uri);
                break;
            case TASK_ALL:
                id = db.insert(TaskDbHandler.TABLE_NAME, null, values);
                if (id > 0) item = ContentUris.withAppendedId(URI_TASK, id);
                else throw new SQLException("Failed to insert row : " + uri);
                getContext().getContentResolver().notifyChange(URI_OFFER, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // item is non-null here because every other path throws.
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = DatabaseHandler.getInstance(this.getContext()).getReadableDatabase();
        Cursor query = null;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                query = database.query(OfferDbHandler.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case OFFER_SINGLE:
                // The id comes from the second path segment, which the '#' pattern limits to
                // digits; the caller's selection, arguments and sort order are ignored for
                // single-row URIs.
                query = database.query(OfferDbHandler.TABLE_NAME, projection, "_id = " + uri.getPathSegments().get(1), null, null, null, null);
                break;
            case TASK_ALL:
                query = database.query(TaskDbHandler.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TASK_SINGLE:
                query = database.query(TaskDbHandler.TABLE_NAME, projection, "_id = " + uri.getPathSegments().get(1), null, null, null, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // Ties the cursor to the requested URI, so a notifyChange on it marks the cursor's content
        // as changed.
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
        int count = 0;
        String updateTable = "";
        boolean update_offer = false;
        values.put("updated_at", DateTimeUtil.getNowDateTime());

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                updateTable = OfferDbHandler.TABLE_NAME;
                break;
            case OFFER_SINGLE:
                String id1 = uri.getPathSegments().get(1);
                // For offer/5 with selection 'is_hot = 1' this builds '_id=5 AND (is_hot = 1)';
                // the parentheses keep an OR in the caller's clause from widening the id filter.
                selection = "_id=" + id1
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                updateTable = OfferDbHandler.TABLE_NAME;
                break;
            case TASK_ALL:
                updateTable = TaskDbHandler.TABLE_NAME;
                update_offer = true;
                break;
            case TASK_SINGLE:
                String id2 = uri.getPathSegments().get(1);
                selection = "_id=" + id2
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                updateTable = TaskDbHandler.TABLE_NAME;
                update_offer = true;
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // A failing update is passed to trackException instead of being thrown, which leaves count
        // at 0, so no notification goes out for the URI.
        try {
            count = database.update(updateTable, values, selection, selectionArgs);
        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
        }
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        // Task updates notify the offer URI even when no row changed.
        if (update_offer)
            getContext().getContentResolver().notifyChange(URI_OFFER, null);
        return count;
    }
}
