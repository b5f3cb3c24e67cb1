/*
 * Shows the about settings screen from an XML preference resource and sends taps on its four
 * entries through one shared click handler. The host activity captured on attach sets the action
 * bar title, builds the explicit intents and shows error messages. The title switches to the about
 * label on resume and back to the general settings label on destroy.
 */
package com.prirovio.alquran;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class FragmentSettingAbout extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Set only when the attaching context is an ActivitySetting, otherwise it stays null.
     */
    private ActivitySetting activity;
    private Preference otherAppPreference;
    private Preference shareAppPreference;
    private Preference privacyPolicyPreference;
    private Preference infoUsPreference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivitySetting) {
            activity = (ActivitySetting) context;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.pref_about, rootKey);

        // Each lookup returns null if the key is absent from the resource, so a listener is
        // registered only on entries that exist.
        otherAppPreference = findPreference("otherApp");
        if (otherAppPreference != null)
            otherAppPreference.setOnPreferenceClickListener(this);

        shareAppPreference = findPreference("shareApp");
        if (shareAppPreference != null)
            shareAppPreference.setOnPreferenceClickListener(this);

        privacyPolicyPreference = findPreference("privacyPolicy");
        if (privacyPolicyPreference != null)
            privacyPolicyPreference.setOnPreferenceClickListener(this);

        infoUsPreference = findPreference("infoUs");
        if (infoUsPreference != null)
            infoUsPreference.setOnPreferenceClickListener(this);


    }

    @Override
    public void onDestroy() {
        try {
            // Restores the settings title as this screen goes away; a NullPointerException from an
            // unset activity is printed instead of stopping destroy.
            activity.setActionBarTitle(getString(R.string.action_setting));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Matching is by object identity against the instances found in onCreatePreferences; any
        // other preference falls through to false.
        if (preference == shareAppPreference) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String shareBody = getString(R.string.share_text);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_menu)));
            return true;
        } else if (preference == otherAppPreference) {

            // When no app handles the market URI, ActivityNotFoundException is shown as a message
            // instead of crashing.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                App.showMessage(activity, getString(R.string.error_intent_activity));
            }
            return true;
        } else if (preference == infoUsPreference) {
            startActivity(new Intent(activity, ActivityInfoApp.class));
            return true;
        } else if (preference == privacyPolicyPreference) {
            startActivity(new Intent(activity, ActivityInfoPrivacyPolicy.class));
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, so returning from a launched activity shows this screen's
            // title again.
            activity.setActionBarTitle(getString(R.string.pref_about));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
