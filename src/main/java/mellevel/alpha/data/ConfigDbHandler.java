/*
 * Stores single string settings in the config table, one row per numeric key, with the key used as
 * the row's _id. The only key used is 1, which getDbToken and setDbToken read and write. Reads and
 * writes go straight to the DatabaseHandler database rather than through the content provider. The
 * four model methods it overrides from BaseDbHandler throw UnsupportedOperationException.
 */
package mellevel.alpha.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mellevel.alpha.data.model.BaseModel;

import net.sqlcipher.database.SQLiteDatabase;

public class ConfigDbHandler extends BaseDbHandler {

    /**
     * Run by DatabaseHandler.onCreate. setValue never writes the timestamp columns, so both keep
     * the time the row was first inserted.
     */
    public static final String CREATE_TABLE = "CREATE TABLE config(value TEXT NOT NULL," +
            "_id INTEGER PRIMARY KEY," +
            "created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))," +
            "updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";
    private static final String TABLE_NAME = "config";
    private static final String COL_VALUE = "value";
    private static ConfigDbHandler singleton;
    private final String TAG = ConfigDbHandler.class.getSimpleName();
    private long KEY_DB_TOKEN = 1;
    private Context context;

    private ConfigDbHandler(Context context) {
        this.context = context;
    }

    /**
     * Created lazily without synchronization, and the first caller's context is kept for all later
     * calls.
     */
    public static ConfigDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new ConfigDbHandler(context);
        }
        return singleton;
    }

    private String getValue(long id) {
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getReadableDatabase();
        String[] projection = new String[]{COL_VALUE};
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{id + ""};
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        // moveToFirst fails on an empty cursor; because value is NOT NULL, a null result means the
        // key has no row.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            String value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
            cursor.close();
            return value;
        }
        cursor.close();
        return null;
    }

    private void setValue(long key, String value) {
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getWritableDatabase();
        // This read decides between insert and update below; _id is the key itself, so an insert
        // creates the row with that fixed id.
        String previousVal = getValue(key);
        ContentValues values = new ContentValues();
        values.put("_id", key);
        values.put(ConfigDbHandler.COL_VALUE, value);
        // Insert when absent, otherwise update. A null value violates the NOT NULL constraint on
        // value.
        if (previousVal == null)
            db.insert(TABLE_NAME, null, values);
        else db.update(TABLE_NAME, values,
                "_id = ?", new String[]{key + ""});
    }

    @Override
    public void delete(BaseModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseModel get(long id) {
        throw new UnsupportedOperationException();
    }

    public String getDbToken() {
        return getValue(KEY_DB_TOKEN);
    }

    @Override
    public void insert(BaseModel model) {
        throw new UnsupportedOperationException();
    }

    public void setDbToken(String value) {
        setValue(KEY_DB_TOKEN, value);
    }

    @Override
    public void update(BaseModel model) {
        throw new UnsupportedOperationException();
    }
}
