/*
 * Robolectric tests that reach the settings screen from the home screen and change preferences the
 * way a user would. Each test then checks that the effect shows up, either in a freshly built
 * reader (ActivityQuran) or in the intents that settings starts. Preferences must be changed
 * before ayaText is called, because every ayaText call builds a new reader, and only a new reader
 * reads the stored values. page must be called again after any click that swaps the sub-page shown
 * in the settings frame.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prirovio.alquran.arabic.TextViewArabic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Launches home, clicks its open_settings button and casts whatever activity Host.openNext
     * returns, so a button that opens any other screen fails here with a ClassCastException.
     */
    private static ActivitySetting openSettings() throws Exception {
        ActivityHome home = Host.launch().get();
        home.findViewById(R.id.open_settings).performClick();
        return (ActivitySetting) Host.openNext(home).get();
    }

    /**
     * Returns the fragment the frame holds right now. After a click that replaces the page, the
     * tests first call Host.idle and then call this again, because an earlier result still points
     * at the old page.
     */
    private static Fragment page(ActivitySetting settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.setting_frame_layout);
    }

    /** Enters a value in a text preference, as its dialog does on OK. */
    private static void enter(EditTextPreference preference, String value) {
        // callChangeListener runs the preference's listener, which may refuse the value by
        // returning false. setText is reached only when the listener accepts, so a refused entry
        // leaves in storage whatever the listener itself saved.
        if (preference.callChangeListener(value)) {
            preference.setText(value);
        }
    }

    /**
     * The reader always opens at aya 1 of the sura. The wanted aya is reached by scrolling its
     * list to adapter position aya. The row at that position supplies the aya_arabic view, so
     * ayaText(2, 3) returns the view bound at position 3.
     */
    private static TextViewArabic ayaText(int sura, int aya) throws Exception {
        Intent intent = new Intent(Host.app(), ActivityQuran.class).putExtra("PAGING", 1).putExtra("SURA", sura).putExtra("AYA", 1);
        ActivityQuran reader = Robolectric.buildActivity(ActivityQuran.class, intent).setup().get();
        Host.idle();
        ViewPager pager = reader.findViewById(R.id.quranPager);
        // instantiateItem for the current item gives back the page fragment the pager already
        // holds; that fragment's root view is cast to the RecyclerView of rows.
        RecyclerView rows = (RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        rows.scrollToPosition(aya);
        // Scrolling only requests layout, and the row is bound once the main looper runs. Without
        // this idle, findViewHolderForAdapterPosition returns null and the next line fails.
        Host.idle();
        return rows.findViewHolderForAdapterPosition(aya).itemView.findViewById(R.id.aya_arabic);
    }

    /**
     * Counts the ForegroundColorSpans whose colour equals the resolved colour resource and ignores
     * spans of other colours. It gives 0 when no span matches, and it throws ClassCastException if
     * the text is not Spanned.
     */
    private static int spansOf(TextViewArabic text, int colour) {
        int found = 0;
        for (ForegroundColorSpan span : ((Spanned) text.getText()).getSpans(0, text.getText().length(), ForegroundColorSpan.class)) {
            found += span.getForegroundColor() == App.getColorCompat(Host.app(), colour) ? 1 : 0;
        }
        return found;
    }

    @Test
    public void fontSizeDarkModeAndFullScreenChangeTheReader() throws Exception {
        ActivitySetting settings = openSettings();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) page(settings);
        float before = ayaText(1, 1).getTextSize();
        enter(root.findPreference("fontSizeArabic"), "40");
        ((Preference) root.findPreference("fullScreen")).performClick();
        ((Preference) root.findPreference("darkMode")).performClick();
        Host.idle();
        TextViewArabic text = ayaText(1, 1);
        assertTrue(text.getTextSize() > before);
        ActivityQuran reader = (ActivityQuran) text.getContext();
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(App.getColorCompat(reader, R.color.textColorWprimaryDark), text.getTextPaint().getColor());
    }

    @Test
    public void aFontSizeAboveTheCapIsStoredCapped() throws Exception {
        ActivitySetting settings = openSettings();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) page(settings);
        enter(root.findPreference("fontSizeLatin"), "500");
        int cap = settings.getResources().getInteger(R.integer.arabicTextSizeMax);
        assertEquals(String.valueOf(cap), PreferenceManager.getDefaultSharedPreferences(settings).getString("fontSizeLatin", ""));
    }

    @Test
    public void eachTajweedSwitchTurnsItsColourOffInTheReader() throws Exception {
        ActivitySetting settings = openSettings();
        ((Preference) ((PreferenceFragmentCompat) page(settings)).findPreference("tajweed")).performClick();
        Host.idle();
        Fragment tajweed = page(settings);
        assertTrue(tajweed instanceof FragmentSettingZenbenex);
        assertTrue(spansOf(ayaText(2, 3), R.color.ghunna) > 0);
        ((SwitchCompat) tajweed.requireView().findViewById(R.id.switchGhunna)).setChecked(false);
        ((SwitchCompat) tajweed.requireView().findViewById(R.id.switchIqlab)).setChecked(false);
        Host.idle();
        assertEquals(0, spansOf(ayaText(2, 3), R.color.ghunna));
        assertEquals(0, spansOf(ayaText(2, 10), R.color.iqlab));
        assertTrue(spansOf(ayaText(2, 10), R.color.idgham_mimi_light) > 0);
    }

    @Test
    public void theAboutPageSharesTheAppAndOpensThePrivacyPolicy() throws Exception {
        ActivitySetting settings = openSettings();
        ((Preference) ((PreferenceFragmentCompat) page(settings)).findPreference("about")).performClick();
        Host.idle();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) page(settings);
        ((Preference) about.findPreference("shareApp")).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ((Preference) about.findPreference("privacyPolicy")).performClick();
        ActivityInfoPrivacyPolicy policy = (ActivityInfoPrivacyPolicy) Host.openNext(settings).get();
        assertFalse(policy.isFinishing());
        assertEquals("file:///android_asset/html/privacy_policy.html", shadowOf((android.webkit.WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
