/*
 * Owns the single SQLCipher database that holds the offer, task and config tables, and opens it
 * with a passphrase taken from the preference manager's UUID. If an open fails with a
 * SQLiteException, the file is deleted, a fresh empty schema is created and the open is retried,
 * so data in a file that cannot be opened is lost. New files get their tables from onCreate.
 * onUpgrade drops the tables and then runs onCreate.
 */
package mellevel.alpha.data;

import android.content.Context;

import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.MyApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
    // Fixed part of the database passphrase; the device UUID is appended to it
    private static final String DB_KEY = "YOUR_DATABASE_KEY";
    private static DatabaseHandler singleton;
    private String TAG = DatabaseHandler.class.getSimpleName();
    private final Context context;

    public DatabaseHandler(Context context) {
        super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);
        // The native SQLCipher libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(context);
        this.context = context;
    }

    /**
     * Lazy, unsynchronized singleton that keeps the first context passed in.
     */
    public static DatabaseHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new DatabaseHandler(context);
        }
        return singleton;
    }

    public void deleteAndCreateNewDatabase() {
        // The helper's open handle would go on reading the deleted file.
        close();
        SQLiteDatabase.loadLibs(context);
        File file = context.getDatabasePath(AppConfig.DATABASE_NAME);
        // If no file exists, mkdirs makes the parent folders and also a directory at the file's
        // own path; the delete right after removes either that empty directory or the old database
        // file.
        file.mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, DB_KEY + MyApplication.getInstance().getPrefManager().getUUID(), null);
        // Stamping the current version means the helper finds no version change on the next open,
        // so it runs neither onCreate nor onUpgrade on this file again.
        db.setVersion(AppConfig.DATABASE_VERSION);
        onCreate(db);
        db.close();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        try {
            return getReadableDatabase(DB_KEY + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException ignored) {
            // The retry goes through this same method, so a second failure triggers another
            // rebuild.
            deleteAndCreateNewDatabase();
            return getReadableDatabase();
        }
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            return getWritableDatabase(DB_KEY + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException ignored) {
            deleteAndCreateNewDatabase();
            return getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(OfferDbHandler.CREATE_TABLE);
        // offer_id links each task to an offer row, and OfferDbHandler.delete uses it to remove an
        // offer's tasks.
        db.execSQL("CREATE TABLE task(offer_id INTEGER NOT NULL,name TEXT NOT NULL,type INTEGER NOT NULL,amount REAL NOT NULL,status INTEGER DEFAULT 0,error TEXT,instruction TEXT NOT NULL,url TEXT NOT NULL,session_timeout INTEGER DEFAULT 10,session_start_time DATETIME,use_time INTEGER DEFAULT 0,used_time INTEGER DEFAULT 0,_order INTEGER DEFAULT 0,_id INTEGER PRIMARY KEY,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        db.execSQL(ConfigDbHandler.CREATE_TABLE);
    }

    /**
     * Every version change wipes the data instead of migrating it, in the database being opened.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"offer", "task", "config"}) db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }
}
