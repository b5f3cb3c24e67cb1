/*
 * Makes sure the three notification channels exist. needsSetup reports whether any of them is
 * missing, and runStartup creates all three, so a caller can check first and set up only when
 * needed. Both do nothing below Android 8.0 (API 26), where channels do not exist.
 */
package app.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.prirovio.alquran.R;

/**
 * Creates, once, the notification channels the app's services post to: recitation playback,
 * downloads and the prayer-time notice.
 */
public final class StartupChecker {

    public static final String CHANNEL_MURATTAL = "play_murattal_quran_v2";
    public static final String CHANNEL_DOWNLOAD = "download_surah_quran_v2";
    public static final String CHANNEL_ADZAN = "notif_sholat_v2";

    public static boolean needsSetup(Context context) {
        // On older versions notifications need no channel, so there is never anything to set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager.getNotificationChannel(CHANNEL_MURATTAL) == null
                || manager.getNotificationChannel(CHANNEL_DOWNLOAD) == null
                || manager.getNotificationChannel(CHANNEL_ADZAN) == null;
    }

    public static void runStartup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Playback and downloads use low importance, so their notifications make no sound. The
        // prayer-time notice uses high importance, so it can sound and pop up.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_MURATTAL,
                context.getString(R.string.channel_murattal), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOAD,
                context.getString(R.string.channel_download), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ADZAN,
                context.getString(R.string.channel_adzan), NotificationManager.IMPORTANCE_HIGH));
    }
}
