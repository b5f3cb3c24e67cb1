/*
 * Lists the index's divisions of paging type 2 as "juz" rows and opens ActivityQuran at the start
 * of the tapped one. onAttach caches the host ActivityList, the App instance and the theme;
 * onCreateView returns a FrameLayout that setupRecyclerView fills. setupRecyclerView runs again on
 * each configuration change, choosing a two-column grid or a divided list from a boolean resource.
 * The adapter maps row position i to division i+1 and reads every start position and the count
 * from app.index.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovio.alquran.customviews.MyRecyclerView;
import com.prirovio.alquran.customviews.SpacingItemDecoration;

import quran.QuranIndex;

public class FragmentJuz extends Fragment {
    private App app;
    /**
     * Re-read from resources on every setupRecyclerView call, so a configuration change can switch
     * between grid and list.
     */
    private boolean gridMode = false;
    /**
     * Stays null when the host is not an ActivityList; onResume, onCreateView and the adapter all
     * rely on it being set.
     */
    private ActivityList activity;
    /**
     * Starts true and is set to false only in onAttach when the settings report a light theme; the
     * adapter reads it when inflating and binding rows.
     */
    private boolean darkTheme = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ActivityList) {
            activity = (ActivityList) context;
        }

        app = App.instance;

        app.settings.load(activity);

        if (!app.settings.isDarkTheme(activity)) {
            darkTheme = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time this list is shown it sets the host's shared buttons: jump and menu visible,
        // the other two hidden.
        activity.firstButton.setVisibility(View.GONE);
        activity.secondButton.setVisibility(View.GONE);
        activity.jumpButton.setVisibility(View.VISIBLE);
        activity.menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (getView() != null && activity != null) {
                // Rebuilds the list in place inside the FrameLayout from onCreateView so grid mode
                // and spacing follow the new configuration's resources.
                setupRecyclerView(LayoutInflater.from(activity), (ViewGroup) getView());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView(LayoutInflater inflater, ViewGroup container) {
        gridMode = getResources().getBoolean(R.bool.grid_mode);

        if (container != null) {
            // Clears the previous recycler before inflating a new one into the same container;
            // without this, both lists would stay stacked in the frame.
            container.removeAllViewsInLayout();
        }

        // With attachToRoot true, inflate returns the container itself, so findViewById below
        // searches the freshly added layout.
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, true);

        final MyRecyclerView myRecyclerView = view.findViewById(R.id.recyclerview_fragment_recyclerview);
        myRecyclerView.setNestedScrollingEnabled(true);
        // Theme-based scrollbar colours; grid mode overrides them below with grid-specific
        // colours.
        myRecyclerView.setThumbActiveColor(App.getColorCompat(activity, darkTheme ? R.color.scrollbar_thumb_active_dark : R.color.scrollbar_thumb_active));
        myRecyclerView.setTrackInactiveColor(App.getColorCompat(activity, darkTheme ? R.color.scrollbar_thumb_active_dark : R.color.scrollbar_thumb_active));

        final RecyclerView.LayoutManager manager;

        if (gridMode) {
            // Grid mode uses two columns with resource-defined spacing instead of dividers.
            manager = new GridLayoutManager(activity, 2);
            myRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getInteger(R.integer.grid_spacing)));
            myRecyclerView.setThumbActiveColor(App.getColorCompat(activity, R.color.scrollbar_thumb_active_grid));
            myRecyclerView.setTrackInactiveColor(App.getColorCompat(activity, R.color.scrollbar_thumb_active_grid));
        } else {
            manager = new LinearLayoutManager(activity);
            // The divider follows the list manager's vertical orientation and uses the theme's
            // divider drawable.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, ((LinearLayoutManager) manager).getOrientation());
            dividerItemDecoration.setDrawable(App.getDrawableCompat(activity, darkTheme ? R.drawable.divider2_dark : R.drawable.divider2_light));
            myRecyclerView.addItemDecoration(dividerItemDecoration);
        }

        myRecyclerView.setAdapter(new JuzAdapter());
        myRecyclerView.setLayoutManager(manager);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain FrameLayout is the fragment's permanent root, so setupRecyclerView can later
        // swap its contents without replacing the fragment view; the passed container is not used.
        FrameLayout fl = new FrameLayout(activity);
        setupRecyclerView(inflater, fl);
        return fl;
    }

    public class JuzAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The theme is fixed after onAttach, so every holder of one adapter uses the same row
            // layout.
            @LayoutRes int layoutId = (darkTheme) ? R.layout.row_juz_dark : R.layout.row_juz_light;

            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

            return new JuzRowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
            JuzRowHolder juzRowHolder = (JuzRowHolder) holder;

            // Only grid rows get the card background; each rebuild creates a new adapter, so one
            // adapter never mixes modes.
            if (gridMode)  // grid mode, change background
            {
                @DrawableRes int resId = (darkTheme) ? R.drawable.surainfo_opened : R.drawable.surainfo_opened_light;
                juzRowHolder.container.setBackground(App.getDrawableCompat(activity, resId));
            }

            // Position i looks up the start of division i+1; its sura number then resolves the
            // SuraInfo used for the name. For i = 0 the row shows "1", the juz_s string followed
            // by " 1", and the sura and aya where division 1 begins.
            QuranIndex.AyaPosition ayaPosition = (QuranIndex.AyaPosition) getItem(i);
            QuranIndex.SuraInfo info = app.index.getSura(ayaPosition.sura);

            int juz = (i + 1);
            juzRowHolder.numberView.setText(String.valueOf(juz));
            juzRowHolder.titleView.setText(getString(R.string.juz_s) + " " + juz);
            // Concatenating with an empty string turns the int aya into a String format argument.
            String suraText = getString(R.string.sura_ayat_s, App.getSuraName(activity, info.number), ayaPosition.aya + "");
            juzRowHolder.detailView.setText(suraText);

            juzRowHolder.itemView.setOnClickListener(v -> onItemClick(i, v));
        }

        /**
         * Recomputes the same start position as getItem and passes paging type 2, sura and aya to
         * ActivityQuran so the reader opens there.
         */
        private void onItemClick(int i, View view) {
            Intent intent = new Intent(activity, ActivityQuran.class);
            QuranIndex.AyaPosition ayaPosition = app.index.getPageStart(2, (i + 1));
            intent.putExtra("PAGING", 2);
            intent.putExtra("SURA", ayaPosition.sura);
            intent.putExtra("AYA", ayaPosition.aya);
            startActivity(intent);
        }

        public Object getItem(int i) {
            return app.index.getPageStart(2, i + 1);
        }

        @Override
        public int getItemCount() {
            // Positions 0 to count-1 map to the index's 1-based divisions 1 to count.
            return app.index.getCount(2);
        }

    }

    /**
     * Caches a row's views; the container is used only in grid mode, and both row layouts need
     * these ids.
     */
    private static class JuzRowHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        AppCompatTextView numberView, titleView, detailView;

        public JuzRowHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container_row_juz); // grid
            numberView = itemView.findViewById(R.id.number_row_juz);
            titleView = itemView.findViewById(R.id.title_row_juz);
            detailView = itemView.findViewById(R.id.detail_row_juz);
        }

    }

}
