/*
 * Hosts the Quran index screen: three tabs (surah, juz, bookmarks) backed by a ViewPager2 and kept
 * in step in both directions. A toolbar button opens a jump dialog that picks a surah and ayah and
 * starts ActivityQuran at that position. Another button opens a popup menu whose item ids map to
 * audio, bookmarks, night mode, fullscreen and settings actions. Settings are reloaded on create
 * and resume and saved on pause, and creation also starts a cloud export when a stored flag asks
 * for one.
 */
package com.prirovio.alquran;

import menu.ActionItem;
import menu.ActionMenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;

import app.util.NumberRangeFilter;
import cloudsync.CloudExporter;

public class ActivityList extends ActivityBase {
    private boolean lightTheme = true;

    private ViewPager2 pager;
    ImageButton firstButton;
    ImageButton secondButton;
    ImageButton jumpButton;
    ImageButton menuButton;

    /**
     * Exports only when the stored "cloudNeedChange" flag is true, cloud sync is enabled, the
     * network is up and a Firebase user is signed in; if any check fails, nothing happens.
     */
    private void syncCloudIfNeeded(){
        SharedPreferences sp = getSharedPreferences("remote_config_by_example", MODE_PRIVATE);
        boolean cloudNeedChange = sp.getBoolean("cloudNeedChange", false);
        if (cloudNeedChange && App.isCloudSyncEnabled(this)){
            boolean isOnline = App.isNetworkAvailable(this);
            if (isOnline){
                try{
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    FirebaseUser user = auth.getCurrentUser();
                    if (user != null) {
                        CloudExporter exporter = new CloudExporter();
                        exporter.export(this, user, false, this::onSyncFinished, cloudNeedChange);
                    }
                }catch (IllegalStateException | IllegalArgumentException | NullPointerException | SecurityException ex){
                    ex.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    private void onSyncFinished(Integer syncResult) {
        // The sync result is not inspected; the callback only posts an empty task to the UI
        // thread.
        runOnUiThread(ActivityList::doNothing);
    }
    private static void doNothing(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)){
            // Applied before setContentView so the inflated layout picks up the dark,
            // no-action-bar theme.
            setTheme(R.style.DarkTheme_NoActionBar);
            lightTheme = false;
        }
        setContentView(R.layout.activity_quran_list);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::closeActivity);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        //add tab titles
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.menu_tab_surrah_title)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.menu_tab_juz_title)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.menu_tab_fav_title)));
        // Tablets get centered, scrollable tabs; phones stretch the tabs to fill the width.
        if (getResources().getBoolean(R.bool.isTablet)){
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        if (!this.lightTheme){
            tabLayout.setSelectedTabIndicatorColor(App.getColorCompat(this, R.color.teal_algea_light));
            tabLayout.setTabTextColors(App.getColorCompat(this, R.color.tab_text_dark), App.getColorCompat(this, R.color.teal_algea_light));
        }

        pager = findViewById(R.id.viewPager);

        //create the pager adapter
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager.setAdapter(adapter);
        // The caller may choose the starting tab with the "TAB" extra (default 0); false jumps
        // there without a scroll animation.
        pager.setCurrentItem(getIntent().getIntExtra("TAB", 0), false);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the tab row in step when the user swipes; reselecting the tab that is
                // already selected only reaches onTabReselected, which does nothing, so the two
                // listeners do not loop.
                tabLayout.selectTab(tabLayout.getTabAt(position), true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The other direction of the sync: tapping a tab scrolls the pager to the matching
                // page.
                pager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        ActionMenu mNecklaceMenu = new ActionMenu(this, 1);

        ActionItem item;
        //audio
        item = new ActionItem(1,
                getResources().getString(R.string.pref_player_title),
                App.getDrawableCompat(this, R.drawable.ic_play_audio));
        mNecklaceMenu.addItem(item);

        //bookmark
        item = new ActionItem(2,
                getResources().getString(R.string.pref_bm_title_on_necklace),
                App.getDrawableCompat(this, R.drawable.ic_bookmark));
        mNecklaceMenu.addItem(item);
        //night mode
        item = new ActionItem(3,
                getResources().getString(R.string.pref_night_mode_title),
                App.getDrawableCompat(this, R.drawable.ic_brightness));
        mNecklaceMenu.addItem(item);
        //fullscreen
        item = new ActionItem(4,
                getResources().getString(R.string.pref_fullscreen_title),
                App.getDrawableCompat(this, R.drawable.ic_visibility_off));
        mNecklaceMenu.addItem(item);
        //settings
        item = new ActionItem(5,
                getResources().getString(R.string.pref_settings_title_on_necklace),
                App.getDrawableCompat(this, R.drawable.ic_settings));
        mNecklaceMenu.addItem(item);

        mNecklaceMenu.setOnItemClickListener(this::handleMenuAction);

        firstButton = findViewById(R.id.firstBtn);
        // Only the third and fourth toolbar buttons are used on this screen; the first two stay
        // hidden.
        firstButton.setVisibility(View.GONE);

        secondButton = findViewById(R.id.secondBtn);
        secondButton.setVisibility(View.GONE);

        jumpButton = findViewById(R.id.thirdBtn);
        jumpButton.setVisibility(View.VISIBLE);
        jumpButton.setOnClickListener(this::onJumpButtonClick);

        menuButton = findViewById(R.id.fourthBtn);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(v -> showMenu(mNecklaceMenu, v));

        // Runs once per creation, after the UI is built, so a slow export does not delay showing
        // the tabs.
        syncCloudIfNeeded();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so a fullscreen change made on another screen applies when the
        // user returns here.
        App.instance.settings.load(this);
        //update full screen
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (App.instance.settings.fullScreen){
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(layoutParams);
    }
    @Override
    protected void onPause(){
        // Saved before the activity leaves the foreground so the next screen's load sees the
        // current values.
        App.instance.settings.save(this);
        super.onPause();
    }

    private void closeActivity(View view){
        finish();
    }
    /**
     * Dispatches on the clicked item's id; any id outside 1 to 5 is ignored.
     */
    private void handleMenuAction(ActionMenu necklace, int appConstant, int menuItem){
        if (menuItem == 1) {
            openAudioPlayer();
        } else if (menuItem == 2) {
            showBookmarks(false, false);
        } else if (menuItem == 3) {
            toggleNightMode();
        } else if (menuItem == 4) {
            toggleFullScreen();
        } else if (menuItem == 5) {
            openSettings();
        }
    }

    private void onJumpButtonClick(View view){
        showJumpDialog();
    }
    private static void showMenu(ActionMenu necklace, View view){
        necklace.show(view);
        necklace.setAnimationStyle(4);
    }
    private void showJumpDialog(){
        ViewGroup root = findViewById(android.R.id.content);
        final LayoutInflater inflater = getLayoutInflater();
        // Passing root with attachToRoot false gives the dialog view proper layout parameters
        // without adding it to the activity's content.
        final View dialogView = inflater.inflate(R.layout.dialog_jump_to, root, false);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setTitle(getResources().getString(R.string.title_jump_to));
        dialogBuilder.setIcon((lightTheme)?R.drawable.ic_jump_to_ayah_light:R.drawable.ic_jump_to_ayah_dark);

        final AppCompatSpinner spinner = dialogView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                App.getSuraNames(this));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final AppCompatTextView textView = dialogView.findViewById(R.id.aya_from);
        final AppCompatEditText chosenAyahNumber = dialogView.findViewById(R.id.input_jump_to_aya);
        // The 1-7 range is the default shown before the spinner listener sets the real range for
        // the selected surah.
        textView.setText(getResources().getString(R.string.message_input_aya, "1-7"));  //default value
        chosenAyahNumber.setHint("1-7");
        chosenAyahNumber.setFilters(new InputFilter[]{new NumberRangeFilter(1, 7)});

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions start at 0 while surah numbers start at 1; position 0 is surah
                // 1.
                int pos = i+1;
                if (chosenAyahNumber.getText() != null){
                    // Clears the typed ayah so a number valid for the old surah is not kept under
                    // a new, possibly shorter range.
                    chosenAyahNumber.setText("");
                }
                // The surah's ayah count sets the label, the hint and the input filter; if it were
                // 20, the hint would be "1-20" and the filter would allow only 1 to 20.
                int lastAyah = App.instance.index.getSura(pos).ayaCount;
                textView.setText(getResources().getString(R.string.message_input_aya, "1-"+lastAyah));
                chosenAyahNumber.setHint("1-"+lastAyah);
                chosenAyahNumber.setFilters(new InputFilter[]{new NumberRangeFilter(1, lastAyah)});
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
        dialogBuilder.setPositiveButton(getResources().getString(R.string.label_dialog_ok_general), (dialog, which) -> startReadingAt(spinner, chosenAyahNumber, dialog, which));
        dialogBuilder.setNegativeButton(getResources().getString(R.string.label_dialog_cancel_general), ActivityList::dismissDialog);
        dialogBuilder.show();
    }
    private void startReadingAt(AppCompatSpinner spinner, AppCompatEditText chosenAyahNumber, DialogInterface dialog, int which){
        int sura = spinner.getSelectedItemPosition() + 1;   // pos 0 = surah 1
        Editable editable = chosenAyahNumber.getText();
        // Throws NullPointerException if the field returns no text; otherwise an empty field is
        // handled on the next line.
        Objects.requireNonNull(editable);
        // matches("") is true only for an empty string, so an empty field opens at ayah 1;
        // otherwise the filtered digits are parsed.
        int aya = (editable.toString().matches(""))? 1:Integer.parseInt(chosenAyahNumber.getText().toString());

        Intent quranActivity = new Intent(ActivityList.this, ActivityQuran.class);
        // SURA and AYA are 1-based numbers; for example, spinner position 1 with an empty field
        // sends SURA 2 and AYA 1.
        quranActivity.putExtra("PAGING", 1);
        quranActivity.putExtra("SURA", sura);
        quranActivity.putExtra("AYA", aya);
        startActivity(quranActivity);
    }

    private static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    private static class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            // Positions line up with the tab order; any position not listed falls through to the
            // surah list.
            switch (position){
                case 1: fragment = new FragmentJuz();
                    break;
                case 2: fragment = new FragmentBookmark();
                    break;
                case 0:
                default: fragment = new FragmentSurah();
                    break;
            }
            return fragment;
        }
        @Override
        public int getItemCount() {
            // Must equal the number of tabs added in onCreate, or tabs and pages would stop
            // matching.
            return 3;
        }
    }
}
