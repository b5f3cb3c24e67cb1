/*
 * Extends BaseItem with download state for one zip named by zipName: bytes downloaded, total
 * bytes, a local version, and the zip's local path and URL. The constructor resolves path and URL
 * through FilePathHelper, and both byte counters start at zero.
 */
package app.download;

import android.content.Context;

import app.util.FilePathHelper;

public class DownloadItem extends BaseItem {
    private static final long serialVersionUID = 1L;
    private long total;
    private Integer version;
    private String url;
    private String path;
    private long downloaded;

    public String getUrl() { return url; }
    public String getPath() { return path; }
    public long getDownloaded() { return downloaded; }
    public Integer getVersion() { return version; }
    public long getTotal() { return total; }

    public DownloadItem(Context c, String zipName, String dbVersion, Integer localVersion) {
        super(zipName, dbVersion);
        this.downloaded = 0;
        this.total = 0;
        this.version = localVersion;
        this.path = FilePathHelper.getZipPath(c, zipName);
        this.url = FilePathHelper.getUrl(c, zipName);
    }

    /**
     * Replaces dbDate, version and both byte counts together in one call, and does not check
     * downloadedBytes against totalBytes.
     */
    public void update(String dbDate, Integer localVersion, long downloadedBytes, long totalBytes) {
        this.dbDate = dbDate;
        this.version = localVersion;
        this.downloaded = downloadedBytes;
        this.total = totalBytes;
    }
}
