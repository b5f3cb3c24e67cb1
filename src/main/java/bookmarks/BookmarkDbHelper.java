/*
 * Creates the two bookmark tables, folder and item, on first open through SQLiteOpenHelper. Each
 * row has a local autoincrement _id, plus id_online and deleted columns that default to 0.
 */
package bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The bookmark database: folders and the ayas bookmarked in them. Deleted rows stay, marked, until
 * the sync server has heard of the deletion.
 */
public class BookmarkDbHelper extends SQLiteOpenHelper {

    private static final String NAME = "bookmarks.db";
    private static final int VERSION = 1;

    public BookmarkDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a removed row.
        db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sort INTEGER,"
                + " id_online INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER, sura INTEGER,"
                + " aya INTEGER, timestamp INTEGER, sort INTEGER, id_online INTEGER DEFAULT 0,"
                + " folder_id_online INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
