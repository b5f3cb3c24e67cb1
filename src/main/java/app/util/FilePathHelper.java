/*
 * Builds the local archive path, its temporary download path and the server URL from a key, and
 * formats download progress.
 */
package app.util;

import android.content.Context;

import com.prirovio.alquran.App;

import java.util.Locale;

/**
 * Where a sura's audio archive ("NNN.zip") is downloaded from and to.
 */
public final class FilePathHelper
{

	public static String getZipPath(Context context, String key)
	{
		// A key such as "001" becomes "001.zip" directly after the audio folder, so that folder
		// path must end with a separator.
		return App.getAudioPath(context) + key + ".zip";
	}

	/** The archive while it is still being downloaded. */
	public static String getTempPath(Context context, String key)
	{
		return getZipPath(context, key) + ".tmp";
	}

	public static String getUrl(Context context, String key)
	{
		return App.getMainServerUrl(context) + key + ".zip";
	}

	/** "45% (1.2 MB)" */
	public static String formatProgress(Integer percent, long totalBytes)
	{
		// 1048576 is 1024 × 1024. A null percent shows as 0, and Locale.ENGLISH keeps the decimal
		// point, so 50 and 1258291 bytes give "50% (1.2 MB)".
		return String.format(Locale.ENGLISH, "%d%% (%.1f MB)", percent == null ? 0 : percent, totalBytes / 1048576.0);
	}
}
