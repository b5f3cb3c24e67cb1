/*
 * Stores bookmark folders and their verse items in two SQLite tables, folder and item, and maps
 * rows to BookmarkFolder and BookmarkItem objects. The delete methods never remove rows; they set
 * deleted to 1, most readers filter on deleted=0, and purgeDeleted later drops flagged rows and
 * clears the online ids on the rest. Items point at their folder through folder_id, the local _id,
 * and for synced data also through folder_id_online, while folders carry id_online. Most public
 * methods open a database from the helper and close it before returning, but upsertFolder and
 * upsertItem take the caller's open database so that importFolders can run them inside one
 * transaction.
 */
package bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import androidx.preference.PreferenceManager;

import app.util.AppUtils;

import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDao {
    /**
     * Every database this class opens comes from here, and each method that opens one also closes
     * it before returning.
     */
    private final BookmarkDbHelper dbHelper;
    /**
     * Read only for the bookmarkSort key, which chooses the ORDER BY clause in
     * getFoldersWithItemsSorted and getFolders.
     */
    private final SharedPreferences preferences;

    public BookmarkDao(Context context) {
        this.dbHelper = new BookmarkDbHelper(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ==========================================
    //  FUNGSI PEMBANTU INTERNAL
    // ==========================================

    private ArrayList<BookmarkItem> loadItemsDesc(int folderId) {
        // Returns only the live items of one folder, newest timestamp first; folderId is an int,
        // so the concatenated condition is an exact numeric match.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryItem = "SELECT * FROM item WHERE folder_id=" + folderId + " AND deleted=0 ORDER BY timestamp DESC";
        ArrayList<BookmarkItem> listItem = new ArrayList<>();
        Cursor cursor = db.rawQuery(queryItem, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int sura = cursor.getInt(cursor.getColumnIndex("sura"));
                    int aya = cursor.getInt(cursor.getColumnIndex("aya"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    int id_online = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int folder_id_online = cursor.getInt(cursor.getColumnIndex("folder_id_online"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    listItem.add(new BookmarkItem(_id, sura, aya, timestamp, id_online, folder_id_online, deleted));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return listItem;
    }

    /**
     * Unlike loadItemsDesc, this keeps soft-deleted items and orders them oldest first, matching
     * getFoldersWithItems, which returns deleted folders too.
     */
    private ArrayList<BookmarkItem> loadItemsAsc(int folderId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryItem = "SELECT * FROM item WHERE folder_id=" + folderId + " ORDER BY timestamp ASC";
        ArrayList<BookmarkItem> listItem = new ArrayList<>();
        Cursor cursor = db.rawQuery(queryItem, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int sura = cursor.getInt(cursor.getColumnIndex("sura"));
                    int aya = cursor.getInt(cursor.getColumnIndex("aya"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    int id_online = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int folder_id_online = cursor.getInt(cursor.getColumnIndex("folder_id_online"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    listItem.add(new BookmarkItem(_id, sura, aya, timestamp, id_online, folder_id_online, deleted));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return listItem;
    }

    /**
     * escapedName must already be quoted by DatabaseUtils.sqlEscapeString, because it is
     * concatenated without added quotes. When several folders share the name and flag, the highest
     * _id wins.
     */
    private int findFolderId(SQLiteDatabase db, String escapedName, int deleted) {
        String queryCek = "SELECT * FROM folder WHERE name=" + escapedName + " AND deleted=" + deleted
                + " ORDER BY _id DESC LIMIT 1";
        // Stays 0 when no row matches, and that is the value returned.
        int idBookmarkTemp = 0;
        Cursor cursorFolder = db.rawQuery(queryCek, null);
        if (cursorFolder != null) {
            if (cursorFolder.getCount() > 0) {
                cursorFolder.moveToFirst();
                idBookmarkTemp = cursorFolder.getInt(cursorFolder.getColumnIndex("_id"));
            }
            cursorFolder.close();
        }
        return idBookmarkTemp;
    }

    // ==========================================
    //  FUNGSI PUBLIC INSERT / UPDATE
    // ==========================================

    public int getOrCreateFolder(String bookmarkName) {
        // Normalizing before both the lookup and the insert makes the stored name and the lookup
        // key the same string.
        final String name = AppUtils.normalizeWhitespace(bookmarkName);
        final String escapedName = DatabaseUtils.sqlEscapeString(name);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String queryCek = "SELECT COUNT(*) FROM folder WHERE name=" + escapedName + " AND deleted=0";
        int idBookmarkTemp;
        // Only live folders are counted, so a soft-deleted folder with the same name doesn't block
        // the insert; a new row with a new _id is created rather than the old one revived.
        if (DatabaseUtils.longForQuery(db, queryCek, null) == 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("sort", 0);
            cv.put("deleted", 0);
            // db.insert returns the new rowid, or -1 if the insert fails, narrowed to int here.
            idBookmarkTemp = (int) db.insert("folder", null, cv);
        } else {
            // The count was nonzero, so findFolderId returns the newest live folder with this
            // name.
            idBookmarkTemp = findFolderId(db, escapedName, 0);
        }
        db.close();
        return idBookmarkTemp;
    }

    /**
     * Runs on the caller's database and leaves it open, since importFolders calls it inside its
     * transaction. It matches first on id_online, then on name plus deleted flag, and returns the
     * local _id that the caller attaches items to.
     */
    public int upsertFolder(SQLiteDatabase db, String bookmarkName, int id_online, int deleted) {
        final String name = AppUtils.normalizeWhitespace(bookmarkName);
        final String escapedName = DatabaseUtils.sqlEscapeString(name);
        String queryCek = "SELECT COUNT(*) FROM folder WHERE id_online=" + id_online;
        int idBookmarkTemp;
        // A folder already linked to this online id is overwritten with the incoming name and
        // deleted flag. The update reaches every row with that id_online, and the _id read back is
        // whichever matching row the cursor returns first.
        if (DatabaseUtils.longForQuery(db, queryCek, null) != 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("sort", 0);
            cv.put("id_online", id_online);
            cv.put("deleted", deleted);
            db.update("folder", cv, "id_online=" + id_online, null);
            String query = "SELECT * FROM folder WHERE id_online=" + id_online;
            Cursor cursorUpdate = db.rawQuery(query, null);
            // The count above was nonzero, so the cursor has at least one row here.
            cursorUpdate.moveToFirst();
            idBookmarkTemp = cursorUpdate.getInt(cursorUpdate.getColumnIndex("_id"));
            cursorUpdate.close();
        } else {
            // No row carries this online id, so look for a local folder with the same name and the
            // same deleted value. A matching folder is linked to the online id rather than
            // duplicated.
            queryCek = "SELECT COUNT(*) FROM folder WHERE name=" + escapedName + " AND deleted=" + deleted;
            if (DatabaseUtils.longForQuery(db, queryCek, null) == 0) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("sort", 0);
                cv.put("id_online", id_online);
                cv.put("deleted", deleted);
                // New folder, and its id is the rowid returned by the insert.
                idBookmarkTemp = (int) db.insert("folder", null, cv);
            } else {
                // The existing folder keeps its name and adopts the online id. deleted is written
                // with the same value it was matched on.
                idBookmarkTemp = findFolderId(db, escapedName, deleted);
                ContentValues cv = new ContentValues();
                cv.put("id_online", id_online);
                cv.put("deleted", deleted);
                db.update("folder", cv, "_id=" + idBookmarkTemp, null);
            }
        }
        return idBookmarkTemp;
    }

    /**
     * Returns true when the verse is already bookmarked live in that folder, and nothing is
     * written. False means an insert was attempted. Example: calling it twice with (3, 2, 255)
     * inserts on the first call and returns true on the second.
     */
    public boolean addItemIfAbsent(int idBookmark, int sura, int aya) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String queryCek = "SELECT COUNT(*) FROM item WHERE folder_id=" + idBookmark + " AND sura=" + sura
                + " AND aya=" + aya + " AND deleted=0";
        boolean isExist;
        if (DatabaseUtils.longForQuery(db, queryCek, null) <= 0) {
            isExist = false;
            ContentValues cv = new ContentValues();
            cv.put("folder_id", idBookmark);
            cv.put("sura", sura);
            cv.put("aya", aya);
            // The timestamp is stored as the decimal string of epoch milliseconds. That is the
            // same text form upsertItem receives from the import.
            cv.put("timestamp", String.valueOf(System.currentTimeMillis()));
            cv.put("sort", 0);
            // Locally created items start with online ids of 0, the same value that purgeDeleted
            // and clearOnlineFolder write to unlink rows.
            cv.put("id_online", 0);
            cv.put("folder_id_online", 0);
            cv.put("deleted", 0);
            db.insert("item", null, cv);
        } else {
            isExist = true;
        }
        db.close();
        return isExist;
    }

    /**
     * Uses the caller's database, like upsertFolder. An item matched by verse plus both online ids
     * only has those ids and its deleted flag refreshed. That update filters by id_online alone,
     * so it reaches every item row sharing the id.
     */
    public void upsertItem(SQLiteDatabase db, int id_bookmark_temp, int sura, int aya,
                            String timestamp, int id_online, int folder_id_online, int deleted) {
        String queryCek = "SELECT COUNT(*) FROM item WHERE sura=" + sura + " AND aya=" + aya + " AND id_online="
                + id_online + " AND folder_id_online=" + folder_id_online;
        if (DatabaseUtils.longForQuery(db, queryCek, null) != 0) {
            ContentValues cv = new ContentValues();
            cv.put("id_online", id_online);
            cv.put("folder_id_online", folder_id_online);
            cv.put("deleted", deleted);
            db.update("item", cv, "id_online=" + id_online, null);
        } else {
            // Otherwise insert, unless an identical row already exists in the target local folder.
            // The duplicate check includes deleted, so a live copy and a deleted copy of the same
            // verse can both exist.
            queryCek = "SELECT COUNT(*) FROM item WHERE folder_id=" + id_bookmark_temp + " AND sura=" + sura
                    + " AND aya=" + aya + " AND id_online=" + id_online + " AND folder_id_online="
                    + folder_id_online + " AND deleted=" + deleted;
            if (DatabaseUtils.longForQuery(db, queryCek, null) == 0) {
                ContentValues cv = new ContentValues();
                cv.put("folder_id", id_bookmark_temp);
                cv.put("sura", sura);
                cv.put("aya", aya);
                // The timestamp is kept as given by the import rather than taken from the local
                // clock.
                cv.put("timestamp", timestamp);
                cv.put("sort", 0);
                cv.put("id_online", id_online);
                cv.put("folder_id_online", folder_id_online);
                cv.put("deleted", deleted);
                db.insert("item", null, cv);
            }
        }
    }

    // ==========================================
    //  QUERY HELPER (Single Result)
    // ==========================================

    public boolean folderExists(String bookmarkName) {
        // Uses the same normalization and live-only filter as getOrCreateFolder, so true here
        // means getOrCreateFolder would return an existing id rather than insert.
        bookmarkName = AppUtils.normalizeWhitespace(bookmarkName);
        String escapedName = DatabaseUtils.sqlEscapeString(bookmarkName);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryCek = "SELECT COUNT(*) FROM folder WHERE name=" + escapedName + " AND deleted = 0";
        boolean isExist = DatabaseUtils.longForQuery(db, queryCek, null) > 0;
        db.close();
        return isExist;
    }

    // ==========================================
    //  DELETE (LOGICAL SOFT DELETE)
    // ==========================================

    public void deleteFolder(int id_bookmark_temp) {
        // Soft delete: the folder and every item row with that folder_id, whether already deleted
        // or not, get deleted=1. The rows stay until purgeDeleted.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        db.update("folder", cv, "_id=" + id_bookmark_temp, null);
        cv = new ContentValues();
        cv.put("deleted", 1);
        db.update("item", cv, "folder_id=" + id_bookmark_temp, null);
        db.close();
    }

    /**
     * Flags one item by its local _id. If the folder then has no live items left, it flags the
     * folder too and returns true. Example: with two live items, the first delete returns false
     * and the second returns true.
     */
    public boolean deleteItem(int id_bookmark_temp, int id_bookmark_folder_item) {
        boolean isFolderDeleted = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        db.update("item", cv,
                "_id=" + id_bookmark_folder_item, null);
        String queryCek = "SELECT COUNT(*) FROM item WHERE folder_id = " + id_bookmark_temp + " AND deleted = 0";
        // The count runs after the update, so the item just flagged is already excluded.
        if (DatabaseUtils.longForQuery(db, queryCek, null) <= 0) {
            isFolderDeleted = true;
            cv = new ContentValues();
            cv.put("deleted", 1);
            db.update("folder", cv, "_id=" + id_bookmark_temp, null);
        }
        db.close();
        return isFolderDeleted;
    }

    // ==========================================
    //  QUERY HELPER (Collection)
    // ==========================================

    public ArrayList<BookmarkFolder> getFoldersWithItemsSorted() {
        // bookmarkSort picks the order: 1 is ascending _id, 2 is name A to Z, 3 is name Z to A,
        // and 0 or any other value is descending _id.
        int sortBookmark = preferences.getInt("bookmarkSort", 0);
        String sort;
        if (sortBookmark == 1) {
            sort = "_id ASC";
        } else if (sortBookmark == 2) {
            sort = "name ASC";
        } else if (sortBookmark == 3) {
            sort = "name DESC";
        } else {
            sort = "_id DESC";
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The ORDER BY text comes only from the four literals above, never from the stored
        // preference value itself.
        String queryFolder = "SELECT * FROM folder WHERE deleted = 0 ORDER BY " + sort;
        ArrayList<BookmarkFolder> listFolder = new ArrayList<>();
        Cursor cursor = db.rawQuery(queryFolder, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int id_online = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    // One extra query per folder fetches its live items, newest first.
                    ArrayList<BookmarkItem> listItem = loadItemsDesc(_id);
                    listFolder.add(new BookmarkFolder(_id, name, listItem, id_online, deleted));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return listFolder;
    }

    public ArrayList<BookmarkFolder> getFoldersWithItems() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // There is no deleted filter and the _id order is fixed, and loadItemsAsc includes deleted
        // items. The result therefore mirrors both full tables, soft-deleted rows and online ids
        // included.
        String queryFolder = "SELECT * FROM folder ORDER BY _id ASC";
        ArrayList<BookmarkFolder> listFolder = new ArrayList<>();
        Cursor cursor = db.rawQuery(queryFolder, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int id_online = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    ArrayList<BookmarkItem> listItem = loadItemsAsc(_id);
                    listFolder.add(new BookmarkFolder(_id, name, listItem, id_online, deleted));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return listFolder;
    }

    public ArrayList<BookmarkFolder> getFolders() {
        // Same ordering rule as getFoldersWithItemsSorted, but items are not loaded; it uses the
        // BookmarkFolder constructor that takes no item list.
        int sortBookmark = preferences.getInt("bookmarkSort", 0);
        String sort;
        if (sortBookmark == 1) {
            sort = "_id ASC";
        } else if (sortBookmark == 2) {
            sort = "name ASC";
        } else if (sortBookmark == 3) {
            sort = "name DESC";
        } else {
            sort = "_id DESC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryFolder = "SELECT * FROM folder WHERE deleted=0 ORDER BY " + sort;
        ArrayList<BookmarkFolder> listFolder = new ArrayList<>();
        Cursor cursor = db.rawQuery(queryFolder, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int id_online = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    listFolder.add(new BookmarkFolder(_id, name, id_online, deleted));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return listFolder;
    }

    // ==========================================
    //  IMPORT / MAINTENANCE
    // ==========================================

    public String importFolders(JSONArray jsonArrayBookmark) {
        // Returns "0" only after every folder and item has been applied and the transaction marked
        // successful. Any exception leaves "14", and the transaction is rolled back.
        String statusImport = "14";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are emptied inside the transaction, so the JSON array replaces all local
            // bookmarks instead of merging into them, and a failure leaves them as they were.
            db.execSQL("DELETE FROM folder");
            db.execSQL("DELETE FROM item");
            // upsertFolder and upsertItem receive this db and run inside the transaction, which is
            // why they neither open nor close it.
            for (int i = 0; i < jsonArrayBookmark.length(); i++) {
                JSONObject jsonObject = jsonArrayBookmark.getJSONObject(i);
                int id_online = jsonObject.getInt("id");
                String name = jsonObject.getString("name");
                int deleted = jsonObject.getInt("deleted");
                // A folder with an empty name is skipped together with all of its items.
                if (!name.isEmpty()) {
                    int id_bookmark_folder = upsertFolder(db, name, id_online, deleted);
                    // A folder id of 0 skips the folder's item array.
                    if (id_bookmark_folder != 0) {
                        JSONArray jsonArrayItem = jsonObject.getJSONArray("item");
                        for (int j = 0; j < jsonArrayItem.length(); j++) {
                            JSONObject jsonObjectItem = jsonArrayItem.getJSONObject(j);
                            int id_item_online = jsonObjectItem.getInt("id");
                            int id_folder_online = jsonObjectItem.getInt("folder_id");
                            int sura = jsonObjectItem.getInt("sura");
                            int aya = jsonObjectItem.getInt("aya");
                            int deleted_item = jsonObjectItem.getInt("deleted");
                            // Items with sura or aya equal to 0 are skipped. date_timestamp is
                            // read only for kept items, so a skipped item without a date doesn't
                            // throw.
                            if (sura != 0 && aya != 0) {
                                String timestamp = jsonObjectItem.getString("date_timestamp");
                                upsertItem(db, id_bookmark_folder, sura, aya, timestamp,
                                        id_item_online, id_folder_online, deleted_item);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            statusImport = "0";
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, and ending the transaction before close commits or rolls back
            // first.
            db.endTransaction();
            db.close();
        }
        return statusImport;
    }

    /**
     * Renames only when no live folder already has the new name; otherwise it returns without
     * writing. The old name is escaped but not normalized, so it must match the stored text
     * exactly. Every row with that name is renamed, deleted ones included.
     */
    public void renameFolder(String bookmarkNameOld, String bookmarkNameNew) {
        bookmarkNameNew = AppUtils.normalizeWhitespace(bookmarkNameNew);
        String escapedNameOld = DatabaseUtils.sqlEscapeString(bookmarkNameOld);
        String escapedNameNew = DatabaseUtils.sqlEscapeString(bookmarkNameNew);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String queryCek = "SELECT COUNT(*) FROM folder WHERE name=" + escapedNameNew + " AND deleted = 0";
        if (DatabaseUtils.longForQuery(db, queryCek, null) <= 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", bookmarkNameNew);
            db.update("folder", cv,
                    "name = " + escapedNameOld, null);
        }
        db.close();
    }

    /**
     * id_bookmark_folder is matched against online ids, not local _id values. The folder with that
     * id_online is unlinked and renamed, and items pointing at it lose folder_id_online but keep
     * folder_id.
     */
    public void clearOnlineFolder(int id_bookmark_folder, String bookmarkName) {
        bookmarkName = AppUtils.normalizeWhitespace(bookmarkName);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_online", 0);
        cv.put("name", bookmarkName);
        db.update("folder", cv,
                "id_online = " + id_bookmark_folder, null);
        cv = new ContentValues();
        cv.put("folder_id_online", 0);
        db.update("item", cv,
                "folder_id_online = " + id_bookmark_folder, null);
        db.close();
    }

    /**
     * Rewrites every folder name through normalizeWhitespace, deleted folders included, updating
     * each row by _id while the cursor is still open. Any Exception is printed and swallowed, so a
     * failure is not reported to the caller.
     */
    public void normalizeFolderNames() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT * FROM folder ORDER BY name ASC";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        name = AppUtils.normalizeWhitespace(name);
                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        db.update("folder", cv, "_id = " + _id, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
        } catch (SQLiteAbortException e) {
            e.printStackTrace();
        } catch (SQLiteAccessPermException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permanently removes soft-deleted folders and items, and unlinks everything that stays by
     * zeroing its online ids. Each row is judged only by its own deleted flag. Example: a folder
     * with deleted=1 is removed, while an item inside it with deleted=0 survives with
     * folder_id_online set to 0.
     */
    public void purgeDeleted() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String queryFolder = "SELECT * FROM folder";
        Cursor cursor = db.rawQuery(queryFolder, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    if (deleted == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("id_online", 0);
                        db.update("folder", cv, "_id = " + _id, null);
                    } else {
                        db.delete("folder", "_id=" + _id, null);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The second pass applies the same rule to item rows and also clears folder_id_online.
        String queryItem = "SELECT * FROM item";
        cursor = db.rawQuery(queryItem, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    if (deleted == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("id_online", 0);
                        cv.put("folder_id_online", 0);
                        db.update("item", cv, "_id = " + _id, null);
                    } else {
                        db.delete("item", "_id=" + _id, null);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
    }
}
