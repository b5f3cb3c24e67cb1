package config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.App;

/**
 * The user's settings, as the settings screen stores them in the default preferences. Screens call
 * load before reading the fields and save after changing them.
 */
public class SettingsStore {

    public boolean darkMode;
    public boolean fullScreen;
    public boolean keepScreenOn;
    public boolean checkUpdates;
    public boolean storageAccess;
    public int reciter;
    /** 1 searches the translation, 0 the Arabic text. */
    public int searchSource;
    /** 0 searches every sura, 1 the chosen one. */
    public int searchScope;
    public int arabicSize;
    public int latinSize;
    public int translationSize;
    public boolean tjwGhunna;
    public boolean tjwIdghamWithGhunna;
    public boolean tjwIdghamWithoutGhunna;
    public boolean tjwIdghamMimi;
    public boolean tjwIqlab;
    public boolean tjwIkhfa;
    public boolean tjwIkhfaSyafawi;
    public boolean tjwQalqalah;

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        darkMode = prefs.getBoolean("darkMode", false);
        fullScreen = prefs.getBoolean("fullScreen", false);
        keepScreenOn = prefs.getBoolean("keepScreenOn", true);
        checkUpdates = prefs.getBoolean("checkUpdates", true);
        storageAccess = prefs.getBoolean("storageAccess", false);
        reciter = App.getIntPref(prefs, "reciter", 0);
        searchSource = App.getIntPref(prefs, "searchSource", 1);
        searchScope = prefs.getInt("searchScope", 0);
        arabicSize = App.getIntPref(prefs, "fontSizeArabic", 28);
        latinSize = App.getIntPref(prefs, "fontSizeLatin", 16);
        translationSize = App.getIntPref(prefs, "fontSizeTranslation", 16);
        tjwGhunna = prefs.getBoolean("tjwGhunna", true);
        tjwIdghamWithGhunna = prefs.getBoolean("tjwIdghamWithGhunna", true);
        tjwIdghamWithoutGhunna = prefs.getBoolean("tjwIdghamWithoutGhunna", true);
        tjwIdghamMimi = prefs.getBoolean("tjwIdghamMimi", true);
        tjwIqlab = prefs.getBoolean("tjwIqlab", true);
        tjwIkhfa = prefs.getBoolean("tjwIkhfa", true);
        tjwIkhfaSyafawi = prefs.getBoolean("tjwIkhfaSyafawi", true);
        tjwQalqalah = prefs.getBoolean("tjwQalqalah", true);
    }

    public void save(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("darkMode", darkMode)
                .putBoolean("fullScreen", fullScreen)
                .putBoolean("keepScreenOn", keepScreenOn)
                .putBoolean("checkUpdates", checkUpdates)
                .putBoolean("storageAccess", storageAccess)
                .putString("reciter", String.valueOf(reciter))
                .putString("searchSource", String.valueOf(searchSource))
                .putInt("searchScope", searchScope)
                .putString("fontSizeArabic", String.valueOf(arabicSize))
                .putString("fontSizeLatin", String.valueOf(latinSize))
                .putString("fontSizeTranslation", String.valueOf(translationSize))
                .apply();
    }

    public boolean isDarkTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darkMode", false);
    }

    public boolean isLightTheme(Context context) {
        return !isDarkTheme(context);
    }
}
