package com.prirovio.alquran.bookmarkoffline;

import com.google.gson.annotations.SerializedName;

/**
 * One bookmarked aya in a folder, as stored and as exported to the sync server.
 */
public class BookmarkItem {
    @SerializedName("id")
    private final int id;

    @SerializedName("sura")
    private final int sura;

    @SerializedName("aya")
    private final int aya;

    @SerializedName("date_timestamp")
    private final long timestamp;

    @SerializedName("id_online")
    private final int id_online;

    @SerializedName("folder_id_online")
    private final int folder_id_online;

    @SerializedName("deleted")
    private final int deleted;

    public BookmarkItem(int id, int sura, int aya, long timestamp, int id_online, int folder_id_online, int deleted) {
        this.id = id;
        this.sura = sura;
        this.aya = aya;
        this.timestamp = timestamp;
        this.id_online = id_online;
        this.folder_id_online = folder_id_online;
        this.deleted = deleted;
    }

    public int getID() {
        return id;
    }

    public int getSura() {
        return sura;
    }

    public int getAya() {
        return aya;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIDOnline() {
        return id_online;
    }

    public int getFolderIDOnline() {
        return folder_id_online;
    }
}
