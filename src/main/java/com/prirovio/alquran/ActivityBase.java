/*
 * Gives every screen shared navigation and display helpers, built on one private open method and
 * the shared App.instance.settings. Openers and toggles that leave or rebuild the screen save the
 * settings first, and showScreen loads them, so the next screen or the recreated one sees the
 * change.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

/**
 * The screens' common base: opening the other screens from menus, and the night-mode and
 * full-screen switches. For the openers, animate false opens the screen without a transition and
 * finish true closes the calling screen.
 */
public abstract class ActivityBase extends AppCompatActivity {

    protected ActivityResultLauncher<Intent> resultLauncher;

    private void open(Class<?> screen, boolean animate, boolean finish, int tab) {
        Intent intent = new Intent(this, screen);
        // A negative tab, which every opener except showBookmarks passes, adds no "TAB" extra.
        if (tab >= 0) {
            intent.putExtra("TAB", tab);
        }
        startActivity(intent);
        if (!animate) {
            // Called right after startActivity, this replaces the opening transition with none.
            overridePendingTransition(0, 0);
        }
        if (finish) {
            finish();
        }
    }

    /** The audio manager, where the suras' recitations are downloaded. */
    public void launchPlayer(boolean animate, boolean finish) {
        open(ActivityAudioManager.class, animate, finish, -1);
    }

    public void openAudioPlayer() {
        launchPlayer(true, false);
    }

    /** The sura / juz / bookmark lists. */
    public void openOverview(boolean animate, boolean finish) {
        open(ActivityList.class, animate, finish, -1);
    }

    /** The bookmark tab of the lists: switched to here, or opened. */
    public void showBookmarks(boolean animate, boolean finish) {
        ViewPager2 pager = findViewById(R.id.viewPager);
        if (this instanceof ActivityList && pager != null) {
            // Index 2 is the bookmark tab. Inside ActivityList the pager is switched without
            // starting a new screen, so animate and finish are ignored there.
            pager.setCurrentItem(2);
        } else {
            open(ActivityList.class, animate, finish, 2);
        }
    }

    public void openBookmarks() {
        showBookmarks(true, false);
    }

    public void openSearch() {
        // Saving first lets the opened screen load the current settings.
        App.instance.settings.save(this);
        open(ActivitySearch.class, true, false, -1);
    }

    public void openSettings() {
        App.instance.settings.save(this);
        open(ActivitySetting.class, true, false, -1);
    }

    public void toggleNightMode() {
        // Loading before flipping toggles the stored value, not a stale copy. recreate then runs
        // onCreate again, so showScreen applies the new theme.
        App.instance.settings.load(this);
        App.instance.settings.darkMode = !App.instance.settings.darkMode;
        App.instance.settings.save(this);
        recreate();
    }

    /** The theme the settings choose, the screen's layout, and an up arrow that closes the screen. */
    protected void showScreen(int layout) {
        App.instance.settings.load(this);
        if (App.instance.settings.isDarkTheme(this)) {
            // setTheme must come before setContentView, because views take their styles when they
            // are inflated.
            setTheme(R.style.AppThemeDark);
        }
        setContentView(layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toggleFullScreen() {
        App.instance.settings.load(this);
        App.instance.settings.fullScreen = !App.instance.settings.fullScreen;
        App.instance.settings.save(this);
        recreate();
    }
}
