/*
 * Holds the download state of one numbered audio item. The number, zero-padded to three digits,
 * names both the remote zip file and the local zip path. Completion is read once from App when the
 * item is built; progress, byte count and the flags are plain fields that callers update.
 */
package com.prirovio.alquran.items.dm;

import android.content.Context;
import com.prirovio.alquran.App;

import app.util.FilePathHelper;

import java.io.Serializable;
import java.util.Locale;

public class DLItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String name;
    public final String numberText;
    public final int number;
    public int progress = 0;
    public long downloadedBytes = 0L;
    public String zipPath;
    public String localPath = null;
    public boolean downloading = false;
    public boolean completed = false;
    public boolean selected = false;

    public DLItem(Context context, String audioName, int number, String verse) {
        this.name = audioName;
        this.number = number;
        // Pads to three digits, so 7 gives "007" and a verse prefix "a/" gives a zipPath of
        // "a/007.zip".
        this.numberText = String.format(Locale.ENGLISH, "%03d", number);
        this.zipPath = verse + this.numberText + ".zip";
        this.localPath = FilePathHelper.getZipPath(context, this.numberText);
        this.completed = App.isSuraDownloaded(context, number);
        this.selected = false;
    }
}
