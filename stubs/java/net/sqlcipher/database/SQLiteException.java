// Stand-in for SQLCipher's SQLiteException (its native libraries cannot load on the JVM).
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
