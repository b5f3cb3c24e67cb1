package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

/**
 * The lists' first tab: the 114 suras with their aya counts; a tap opens the reader at the sura.
 */
public class FragmentSurah extends Fragment {
    private ActivityList activity;
    private boolean darkTheme;
    private boolean gridMode;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (ActivityList) context;
        darkTheme = App.instance.settings.isDarkTheme(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.firstButton.setVisibility(View.GONE);
        activity.secondButton.setVisibility(View.GONE);
        activity.jumpButton.setVisibility(View.VISIBLE);
        activity.menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(activity);
        gridMode = getResources().getBoolean(R.bool.grid_mode);
        View view = inflater.inflate(R.layout.fragment_recyclerview, frame, true);
        MyRecyclerView list = view.findViewById(R.id.recyclerview_fragment_recyclerview);
        int thumb = App.getColorCompat(activity, gridMode ? R.color.scrollbar_thumb_active_grid
                : darkTheme ? R.color.scrollbar_thumb_active_dark : R.color.scrollbar_thumb_active);
        list.setThumbActiveColor(thumb);
        list.setTrackInactiveColor(thumb);
        if (gridMode) {
            list.setLayoutManager(new GridLayoutManager(activity, 2));
            list.addItemDecoration(new SpacingItemDecoration(getResources().getInteger(R.integer.grid_spacing)));
        } else {
            list.setLayoutManager(new LinearLayoutManager(activity));
            DividerItemDecoration divider = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
            divider.setDrawable(App.getDrawableCompat(activity, darkTheme ? R.drawable.divider2_dark : R.drawable.divider2_light));
            list.addItemDecoration(divider);
        }
        list.setAdapter(new SuraAdapter());
        return frame;
    }

    private class SuraAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(darkTheme ? R.layout.row_juz_dark : R.layout.row_juz_light, parent, false);
            if (gridMode) {
                row.findViewById(R.id.container_row_juz).setBackground(App.getDrawableCompat(activity,
                        darkTheme ? R.drawable.surainfo_opened : R.drawable.surainfo_opened_light));
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            QuranIndex.SuraInfo info = App.instance.index.getSura(position + 1);
            ((AppCompatTextView) holder.itemView.findViewById(R.id.number_row_juz)).setText(String.valueOf(info.number));
            ((AppCompatTextView) holder.itemView.findViewById(R.id.title_row_juz)).setText(info.name);
            ((AppCompatTextView) holder.itemView.findViewById(R.id.detail_row_juz)).setText(getString(R.string.sura_ayat_count, info.ayaCount));
            holder.itemView.setOnClickListener(v -> startActivity(new Intent(activity, ActivityQuran.class)
                    .putExtra("PAGING", 1).putExtra("SURA", info.number).putExtra("AYA", 1)));
        }

        @Override
        public int getItemCount() {
            return App.instance.index.getCount(1);
        }
    }
}
