package com.prirovio.alquran;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The root settings page: theme, screen, text sizes, reciter, search, storage and sync, with the
 * tajweed and about pages as sub-pages.
 */
public class FragmentSetting extends PreferenceFragmentCompat {

    private static final String[] FONT_SIZES = {"fontSizeArabic", "fontSizeLatin", "fontSizeTranslation"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_settings, rootKey);
        for (String key : FONT_SIZES) {
            EditTextPreference size = findPreference(key);
            if (size != null) {
                size.setOnPreferenceChangeListener(this::onFontSizeChange);
            }
        }
        Preference darkMode = findPreference("darkMode");
        if (darkMode != null) {
            darkMode.setOnPreferenceChangeListener((preference, value) -> {
                requireActivity().recreate();
                return true;
            });
        }
        openOnClick("tajweed", new FragmentSettingZenbenex());
        openOnClick("about", new FragmentSettingAbout());
    }

    /** Sizes above R.integer.arabicTextSizeMax are stored as that maximum; other text is refused. */
    private boolean onFontSizeChange(Preference preference, Object value) {
        int size;
        try {
            size = Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        int max = getResources().getInteger(R.integer.arabicTextSizeMax);
        if (size <= 0) {
            return false;
        }
        if (size > max) {
            ((EditTextPreference) preference).setText(String.valueOf(max));
            return false;
        }
        return true;
    }

    private void openOnClick(String key, Fragment page) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(p -> {
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.setting_frame_layout, page)
                        .addToBackStack(key)
                        .commit();
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ActivitySetting) {
            ((ActivitySetting) getActivity()).setActionBarTitle(getString(R.string.action_setting));
        }
    }

    /** The shared settings take what was chosen here before another screen saves them. */
    @Override
    public void onPause() {
        super.onPause();
        App.instance.settings.load(requireContext());
    }
}
