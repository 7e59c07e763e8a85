package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The downloads database: one row per file (path, finished flag, name, state, total bytes, url). */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper() {
        super(VpnController.getApplication(), "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (path TEXT UNIQUE, flag INTEGER, name TEXT, state INTEGER, total INTEGER, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
