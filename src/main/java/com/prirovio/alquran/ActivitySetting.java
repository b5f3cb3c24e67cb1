/*
 * Shows the settings screen by hosting a FragmentSetting in a frame and applying the saved theme
 * and full-screen choice before the layout is inflated. Back presses, from the system or the
 * action bar's up arrow, first pop any pushed settings sub-screens and only leave the activity
 * once the fragment back stack is empty. restartActivity relaunches the same intent without
 * animation so onCreate runs again and re-reads these settings.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class ActivitySetting extends AppCompatActivity {

    /**
     * When the fragment back stack is empty, the callback disables itself before re-dispatching,
     * so the dispatcher falls through to its default handling and leaves the activity; left
     * enabled, the re-dispatch would land back here. Otherwise one sub-screen is popped per press.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings must be loaded before the theme check, and setTheme must run before
        // setContentView for inflated views to pick up the light style.
        App.instance.settings.load(this);

        boolean darkTheme = App.instance.settings.isDarkTheme(this);

        // Only the light theme is applied explicitly; in dark mode the activity keeps the theme it
        // was declared with.
        if (!darkTheme) {
            setTheme(R.style.ThemeLight);
        }

        setContentView(R.layout.activity_setting);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        // The flag is set or cleared either way, so a changed full-screen setting takes effect
        // after restartActivity.
        if (App.instance.settings.fullScreen) // full screen
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setAttributes(attrs);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the frame is empty; replacing unconditionally would discard the restored
        // one.
        if (getSupportFragmentManager().findFragmentById(R.id.setting_frame_layout) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_frame_layout, new FragmentSetting()).commit();
        }

        // Registered with this activity as lifecycle owner, so the callback only receives presses
        // while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SwitchIntDef
        switch (item.getItemId()) {
            // The up arrow goes through the same back logic, so it also steps out of nested
            // settings screens first.
            case android.R.id.home: // ActionBar back button
                backPressedCallback.handleOnBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes and restarts with the activity's own intent, CLEAR_TOP and no animation, so
     * onCreate re-reads theme and full-screen settings.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        startActivity(intent);
    }

    public void setActionBarTitle(String title) {
        // Throws NullPointerException when there is no action bar, unlike onCreate, which checks
        // for null.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }
}
