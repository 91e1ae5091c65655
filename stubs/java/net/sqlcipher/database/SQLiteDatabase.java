// Stand-in for SQLCipher's SQLiteDatabase: its native libraries are built for Android's C library
// and cannot load on the JVM, so this hands on to Android's own SQLite. Nothing is encrypted: the
// passphrase is kept beside the file, and opening with another one fails as SQLCipher does.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        File keyFile = new File(file.getPath() + "-key");
        byte[] key = String.valueOf(password).getBytes(StandardCharsets.UTF_8);
        try {
            if (file.isFile() && keyFile.isFile()) {
                if (!java.util.Arrays.equals(key, Files.readAllBytes(keyFile.toPath())))
                    throw new SQLiteException("file is not a database");
            } else {
                file.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), key);
            }
        } catch (IOException e) {
            throw new SQLiteException(e.getMessage());
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void close() {
        database.close();
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public int getVersion() {
        return database.getVersion();
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }
}
