/*
 * Adds a contact section to a settings row. After the standard preference binding, it inflates a
 * light or dark contact layout under the summary's parent and wires up its buttons. The Instagram
 * and Facebook buttons appear only when flags in a private SharedPreferences file are true, and
 * their accounts come from the same file; the two contact buttons are always shown. Every click
 * goes to a static App helper with the context kept from construction.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

public class MyContactPreference extends Preference {
    /**
     * Context given at construction, used for the theme check, the SharedPreferences lookup and
     * every click helper instead of getContext().
     */
    private Context context;

    public MyContactPreference(@NonNull Context context) {
        super(context);
        this.context = context;

        // Each constructor loads the App settings with its context, so they are loaded before
        // onBindViewHolder asks them for the dark theme.
        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;

        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        App.instance.settings.load(context);
    }

    public MyContactPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        App.instance.settings.load(context);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        // The base bind must run first so that the row's standard views, including the summary,
        // exist for the lookup below.
        super.onBindViewHolder(holder);

        View root = holder.itemView;
        View summary = root.findViewById(android.R.id.summary);
        // If there is no summary view, or its parent is not a ViewGroup, nothing is added and the
        // row shows only the standard preference.
        if (summary != null) {
            ViewParent parent = summary.getParent();
            if (parent instanceof ViewGroup) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                ViewGroup viewGroup = (ViewGroup) parent;
                // The contact layout is attached to the summary's parent, and the theme decides
                // which variant is used. The button lookups below need the ids in both variants.
                // A recycled row already holds the buttons from an earlier bind.
                if (viewGroup.findViewById(R.id.primaryContactButton) == null)
                    inflater.inflate(App.instance.settings.isDarkTheme(context) ? R.layout.preference_contact_black : R.layout.preference_contact, viewGroup);

                View ig = viewGroup.findViewById(R.id.instragramButton);
                View fb = viewGroup.findViewById(R.id.facebookButton);
                View primaryContactButton = viewGroup.findViewById(R.id.primaryContactButton);
                View secondaryContactVView = viewGroup.findViewById(R.id.secondaryContactVView);
                // Flags and accounts are read on every bind, so a change to this file shows the
                // next time the row is bound.
                SharedPreferences sharedPreferences = context.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);

                boolean showInstagram = sharedPreferences.getBoolean("showInstagram", false);
                boolean showFacebook = sharedPreferences.getBoolean("showFacebook", false);

                // Each optional button is set both ways on every bind, because a recycled row may
                // hold a button left visible by an earlier bind.
                if (showInstagram) {
                    // The listener captures the account at bind time; if nothing is stored, the
                    // listed default is used.
                    String account = sharedPreferences.getString("accountInstagram", "example_account");
                    ig.setVisibility(View.VISIBLE);
                    ig.setClickable(true);
                    ig.setOnClickListener(v -> openInstagram(account, v));
                } else {
                    ig.setVisibility(View.GONE);
                }

                if (showFacebook) {
                    String account = sharedPreferences.getString("accountFacebook", "000000000000000");
                    fb.setVisibility(View.VISIBLE);
                    fb.setClickable(true);
                    fb.setOnClickListener(v -> openFacebook(account, v));
                } else {
                    fb.setVisibility(View.GONE);
                }

                // The two contact buttons have no flag and are made visible and clickable on every
                // bind.
                primaryContactButton.setVisibility(View.VISIBLE);
                primaryContactButton.setClickable(true);
                primaryContactButton.setOnClickListener(this::openPrimaryContact);

                secondaryContactVView.setVisibility(View.VISIBLE);
                secondaryContactVView.setClickable(true);
                secondaryContactVView.setOnClickListener(this::openSecondaryContact);
            }
        }
    }

    /**
     * Opens through App with the stored context, not the clicked view's context.
     */
    private void openInstagram(String account, View view) {
        App.openInstagram(context, account);
    }

    private void openFacebook(String account, View view) {
        App.openFacebook(context, account);
    }

    private void openPrimaryContact(View view) {
        App.openPrimaryContact(context);
    }

    private void openSecondaryContact(View view) {
        App.openSecondaryContact(context);
    }
}
