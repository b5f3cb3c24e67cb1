/*
 * Serializable record of one language pack, identified by its number, that holds both list and
 * download state: the selected, installed and downloading flags, a progress value, and the
 * downloaded and total byte counts. The constructor derives each file location from the number.
 * The remaining state starts false or zero and changes only through the setters.
 */
package app.download;

import android.content.Context;

import java.io.Serializable;

import app.util.AppUtils;
import app.util.FilePathHelper;

public class LanguagePack implements Serializable {
    private static final long serialVersionUID = 1L;
    private String path = null;
    private String url = null;
    public String title;
    private int number;
    private String suffix;
    public String fileName;
    public boolean isSelected() { return selected; }
    private boolean selected = false;
    private int progress = 0;
    private boolean installed = false;
    private boolean downloading = false;
    private long downloaded = 0, total = 0;

    public String getPath() { return path; }
    public boolean isDownloading() { return downloading; }
    public boolean isInstalled() { return installed; }
    public int getProgress() { return progress; }
    public String getTitle() { return title; }
    public int getNumber() { return number; }
    public String getSuffix() { return suffix; }
    public long getTotal() { return total; }
    public String getFileName() { return fileName; }

    public void setSelected(boolean selected) { this.selected = selected; }
    public void setDownloaded(long downloaded) { this.downloaded = downloaded; }
    public void setInstalled(boolean installed) { this.installed = installed; }
    public void setDownloading(boolean downloading) { this.downloading = downloading; }
    public void setProgress(int progress) { this.progress = progress; }
    public void setTotal(long total) { this.total = total; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public LanguagePack(Context c, String title, int number, String dbVersion, boolean selected) {
        this.title = title;
        this.number = number;
        this.suffix = AppUtils.formatThreeDigits(number);
        // Plain concatenation with no separator, so dbVersion "12" and suffix "007" give
        // "12007.zip".
        this.fileName = dbVersion+suffix+".zip";
        // Path and URL are keyed by suffix alone, not by fileName, so dbVersion has no effect on
        // where the pack is stored or fetched.
        this.path = FilePathHelper.getZipPath(c,suffix);
        this.url= FilePathHelper.getUrl(c,suffix);
        this.selected=selected;
    }
}
