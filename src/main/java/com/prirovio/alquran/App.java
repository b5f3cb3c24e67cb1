/*
 * Acts as the Application singleton. onCreate publishes the instance in a static field and loads
 * the settings, and the static helpers that go through instance depend on that having run. The
 * Quran index is read lazily from the unpacked files folder, and the search structures are built
 * once over it. Both steps synchronise on the App, so all screens share one copy. The remaining
 * helpers keep no state of their own and read the default preferences, the prayer-time file or the
 * remote-config file. They cover audio paths, server mirrors, premium flags, widget refreshes,
 * number parsing and outside links.
 */
package com.prirovio.alquran;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import java.io.File;
import java.util.Locale;

import app.util.AppUtils;
import config.SettingsStore;
import quran.QuranIndex;
import quran.SuraNameFinder;
import quran.VerseSearch;

/**
 * The application: holds the settings and the Quran data, and the helpers the screens share.
 */
public class App extends Application implements Configuration.Provider {

    /**
     * Set in onCreate and null before it; getSuraName, isSetupComplete and the screens reach the
     * data through this field.
     */
    public static App instance;

    /**
     * Loaded once at start and reloaded by screens (FragmentAlQuran.refreshContent) when settings
     * may have changed.
     */
    public final SettingsStore settings = new SettingsStore();
    /**
     * Null until loadIndex succeeds; a failed load leaves it null.
     */
    public QuranIndex index;
    /**
     * These three are built together in prepareData and stay null until then; altIndex is built
     * with the flag set to true.
     */
    public SuraNameFinder suraNames;
    public VerseSearch mainIndex;
    public VerseSearch altIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings.load(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration, handed to WorkManager through Configuration.Provider.
        return new Configuration.Builder().build();
    }

    // ---------------------------------------------------------------- data

    public static File getUnpackDir(Context context) {
        return new File(context.getFilesDir(), "quran");
    }

    /** Clears what an earlier, broken unpack left, so that the assets are unpacked again. */
    public static void prepareSetup(Context context) {
        File dir = getUnpackDir(context);
        // listFiles gives null when the folder is missing, so a first run deletes nothing; only
        // entries directly inside are removed, and the delete results are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** True once the unpacked Quran data can be read. */
    public static boolean isSetupComplete(Context context) {
        // Once the index is cached this returns true without touching the files again.
        return instance.loadIndex(context) != null;
    }

    /** The Quran index, read from the unpacked data on first use; null while that data is missing. */
    public synchronized QuranIndex loadIndex(Context context) {
        // Only a non-null result is kept, so a failed load is tried again on the next call, e.g.
        // after the assets are unpacked.
        if (index == null) {
            index = QuranIndex.load(getUnpackDir(context));
        }
        return index;
    }

    /** Builds the search data over the Quran text: sura names, the translation and the Arabic text. */
    public synchronized void prepareData(Context context) {
        // Checking suraNames makes this build only once; with no index nothing is built and a
        // later call tries again.
        if (loadIndex(context) != null && suraNames == null) {
            suraNames = new SuraNameFinder(index);
            mainIndex = new VerseSearch(index, false);
            altIndex = new VerseSearch(index, true);
        }
    }

    public static String[] getSuraNames(Context context) {
        // There are 114 entries, and index 0 holds sura 1.
        String[] names = new String[114];
        for (int i = 0; i < names.length; i++) {
            names[i] = getSuraName(context, i + 1);
        }
        return names;
    }

    /** The sura's name in Latin letters; its number while the data is not unpacked yet. */
    public static String getSuraName(Context context, int sura) {
        QuranIndex quranIndex = instance.loadIndex(context);
        // Without data, sura 36 shows as "36".
        return quranIndex == null ? String.valueOf(sura) : quranIndex.getSura(sura).name;
    }

    /** "Al-Baqarah: 255" */
    public String getVerseTitle(Context context, int sura, int aya) {
        return getSuraName(context, sura) + ": " + aya;
    }

    /** "Al-Baqarah: 255 (Juz 3)" */
    public String getVerseTitle(Context context, int sura, int aya, int juz) {
        return getVerseTitle(context, sura, aya) + " (" + context.getString(R.string.juz_s) + " " + juz + ")";
    }

    // ---------------------------------------------------------------- audio

    public static String getDefaultMp3Directory(Context context) {
        // getExternalFilesDir gives null when external storage is unavailable; the internal files
        // folder is used instead.
        File dir = context.getExternalFilesDir(null);
        return new File(dir == null ? context.getFilesDir() : dir, "QuranMurottal").getPath();
    }

    public static File getAudioDir(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A folder chosen under "mp3Directory" wins; the default is used only when none is stored.
        return new File(prefs.getString("mp3Directory", getDefaultMp3Directory(context)));
    }

    public static String getAudioPath(Context context) {
        // The trailing separator lets a file name be appended directly, as isFileReady does.
        return getAudioDir(context).getPath() + File.separator;
    }

    public static void prepareStorage(Context context) {
        // An existing folder is fine; the mkdirs result is ignored.
        getAudioDir(context).mkdirs();
    }

    /** The folders older versions kept the audio in. */
    public static File getLegacyStorageDir(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    public static File getLegacyStorageDirAlt(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    /** The file of one aya of the recitation: "002005.mp3" for sura 2, aya 5. */
    public static String getAyahFileName(int sura, int aya) {
        return AppUtils.formatThreeDigits(sura) + AppUtils.formatThreeDigits(aya) + ".mp3";
    }

    public static boolean isFileReady(Context context, String fileName) {
        return new File(getAudioPath(context) + fileName).exists();
    }

    /** A sura counts as downloaded when the file of its first aya is there. */
    public static boolean isSuraDownloaded(Context context, int sura) {
        return isFileReady(context, getAyahFileName(sura, 1));
    }

    public static String getReciterName(Context context, int reciter) {
        String[] names = context.getResources().getStringArray(R.array.reciter_names);
        // The index is clamped into the array, e.g. with 10 names, 12 gives the last name and -1
        // the first.
        return names[Math.max(0, Math.min(reciter, names.length - 1))];
    }

    // ---------------------------------------------------------------- servers and network

    private static SharedPreferences remoteConfig(Context context) {
        return context.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
    }

    /** The three audio mirrors the remote config names; the first falls back to the app's own server. */
    public static String getMainServerUrl(Context context) {
        // A value stored under the key always wins; the fallback is used only while the remote
        // config lacks it.
        return remoteConfig(context).getString("server_satu", config.ServerConfig.getBaseUrl() + "audio/1/");
    }

    public static String getSecondServerUrl(Context context) {
        return remoteConfig(context).getString("server_dua", config.ServerConfig.getBaseUrl() + "audio/2/");
    }

    public static String getThirdServerUrl(Context context) {
        return remoteConfig(context).getString("server_tiga", config.ServerConfig.getBaseUrl() + "audio/3/");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Stored at the first start by ActivityHome, from GoogleApiAvailability. */
    public static boolean isPlayServiceAvailable(Context context) {
        // Reads false until a value has been stored.
        return remoteConfig(context).getBoolean("isPlayServiceAvailable", false);
    }

    public static boolean isCloudSyncEnabled(Context context) {
        // Sync counts as on unless it has been switched off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cloudSync", true);
    }

    // ---------------------------------------------------------------- premium and ads

    /** Either purchase removes the ads: the subscription ("latinOKText") or the one-time product ("translationText"). */
    public static boolean isPremium(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("translationText", false) || prefs.getBoolean("latinOKText", false);
    }

    /** The public key that purchases are verified with. No key is held here, so no purchase verifies. */
    public static String getLicenseKey() {
        return "";
    }

    public static String getBannerAdUnitId() {
        return "banner-home";
    }

    public static String getInterstitialAdUnitId() {
        return "interstitial";
    }

    // ---------------------------------------------------------------- prayer times

    public static boolean isPrayerTimeSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
        // The presence of both keys is enough, whatever their values; those values are text, read
        // through getDoublePref.
        return prefs.contains("latitude") && prefs.contains("longitude");
    }

    /** Redraws both prayer-time widgets for the new location. */
    public static void onCountryCodeChanged(Context context) {
        refreshWidget(context, WidgetPTimeSmall.class);
        refreshWidget(context, WidgetPTimeBig.class);
    }

    /** Asks a widget provider to redraw all its widgets. */
    public static void refreshWidget(Context context, Class<?> provider) {
        // Covers every placed widget of this provider; with none placed the array is empty and the
        // broadcast is still sent.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** Follows the remote config's calendar choice: "hijriCalc" 0 is Umm al-Qura, 1 the arithmetic calendar. */
    public static void updateHijriDate(Context context) {
        // With no remote value, Umm al-Qura is chosen and "0" is stored. It is stored as text so
        // getIntPref can read it like the preference screens' values.
        boolean umm = remoteConfig(context).getBoolean("hijriUsingUmm", true);
        context.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE).edit()
                .putString("hijriCalc", umm ? "0" : "1").apply();
    }

    // ---------------------------------------------------------------- preferences

    /** Reads a number stored as text, as the preference screens store them. */
    public static int getIntPref(SharedPreferences prefs, String key, int defaultValue) {
        try {
            // The default goes through a string, so an absent key parses back to defaultValue.
            // "12" gives 12, while "" or a value stored as another type (ClassCastException) gives
            // the default.
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException | ClassCastException e) {
            return defaultValue;
        }
    }

    public static double getDoublePref(SharedPreferences prefs, String key, double defaultValue) {
        try {
            // Same rules as getIntPref, e.g. "-6.2" gives -6.2 and "abc" gives the default.
            return Double.parseDouble(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException | ClassCastException e) {
            return defaultValue;
        }
    }

    // ---------------------------------------------------------------- resources and messages

    public static int getColorCompat(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawableCompat(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- contact and social pages

    private static void openUri(Context context, String uri) {
        try {
            // NEW_TASK lets this start from a non-activity context such as the application.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the link or the scheme, a toast is shown instead of a
            // crash.
            showToast(context, context.getString(R.string.error_intent_activity));
        }
    }

    public static void openInstagram(Context context, String account) {
        openUri(context, "https://www.instagram.com/" + account);
    }

    public static void openFacebook(Context context, String account) {
        openUri(context, "https://www.facebook.com/" + account);
    }

    public static void openPrimaryContact(Context context) {
        openUri(context, "mailto:" + context.getString(R.string.contact_email));
    }

    public static void openSecondaryContact(Context context) {
        // An English locale keeps the number's formatting independent of the device language.
        openUri(context, String.format(Locale.ENGLISH, "https://wa.me/%s", context.getString(R.string.contact_phone)));
    }
}
