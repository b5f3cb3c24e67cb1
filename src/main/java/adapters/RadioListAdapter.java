package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.prirovio.alquran.R;

/**
 * Single-choice list of title and subtitle rows. subtitles needs at least as many entries as
 * titles. The checked row is fixed at construction, and an index outside the list checks none.
 */
public class RadioListAdapter extends ArrayAdapter {
    private final Context context;
    private final int selectedIndex;
    private final String[] titles;
    private final String[] subtitles;

    public RadioListAdapter(Context context, String[] titles, String[] subtitles, int selectedIndex) {
        super(context, android.R.layout.select_dialog_item, titles);
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.titles = titles;
        this.subtitles = subtitles;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(2131493093, parent, false);
            holder = new RadioViewHolder();
            RadioViewHolder.setTitle(holder, convertView.findViewById(R.id.radio_title));
            RadioViewHolder.setSubtitle(holder, convertView.findViewById(R.id.radio_subtitle));
            RadioViewHolder.setRadio(holder, convertView.findViewById(R.id.radiobutton));
            convertView.setTag(holder);
        }

        else holder = (RadioViewHolder) convertView.getTag();

        RadioViewHolder.getTitle(holder).setText(titles[position]);
        RadioViewHolder.getSubtitle(holder).setText(subtitles[position]);
        // The radio's own text is cleared, so only the title and subtitle views show labels.
        RadioViewHolder.getRadio(holder).setText(null);
        // Set on every call, so a recycled row does not keep an earlier row's checked state.
        RadioViewHolder.getRadio(holder).setChecked(position == selectedIndex);
        return convertView;
    }

    private static class RadioViewHolder {

        private AppCompatCheckedTextView radio;
        private AppCompatTextView subtitle;
        private AppCompatTextView title;

        private RadioViewHolder() {
            super();
        }

        static AppCompatCheckedTextView getRadio(RadioViewHolder holder) {
            return holder.radio;
        }

        static AppCompatTextView getSubtitle(RadioViewHolder holder) {
            return holder.subtitle;
        }

        static AppCompatTextView getTitle(RadioViewHolder radioViewHolder) {
            return radioViewHolder.title;
        }

        static void setRadio(RadioViewHolder holder, AppCompatCheckedTextView radio) {
            holder.radio = radio;
        }

        static void setSubtitle(RadioViewHolder holder, AppCompatTextView subtitle) {
            holder.subtitle = subtitle;
        }

        static void setTitle(RadioViewHolder radioViewHolder, AppCompatTextView title) {
            radioViewHolder.title = title;
        }
    }
}
