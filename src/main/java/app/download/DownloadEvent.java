/*
 * Gives every download event one shared accessor, the suffix that ties it to a sura, and makes all
 * events serializable.
 */
package app.download;

import java.io.Serializable;

/**
 * What a download reports to its listeners: progress, done, extracted (DownloadItem) or an error
 * (FlaggedItem), for the sura whose three-digit number is the suffix.
 */
public interface DownloadEvent extends Serializable {
    String getSuffix();
}
