/*
 * Draws a single-choice list in which each row shows a title and a subtitle from two parallel
 * arrays. Its radio mark is checked only at the index fixed when the adapter is built. Rows are
 * inflated from the app's own layout and recycled through a holder stored in the view tag.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.prirovio.alquran.R;

public class RadioListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final int selectedIndex;
    private final String[] titles;
    private final String[] subtitles;

    public RadioListAdapter(Context context, String[] titles, String[] subtitles, int selectedIndex) {
        // The titles array supplies the row count; the layout passed here goes unused for rows,
        // because getView inflates row_radio itself.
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
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_radio, parent, false);
            holder = new RadioViewHolder();
            holder.title = convertView.findViewById(R.id.radio_title);
            holder.subtitle = convertView.findViewById(R.id.radio_subtitle);
            holder.radio = convertView.findViewById(R.id.radiobutton);
            convertView.setTag(holder);
        }

        else holder = (RadioViewHolder) convertView.getTag();

        holder.title.setText(titles[position]);
        // Subtitles must have at least as many entries as titles, or this index is out of bounds.
        holder.subtitle.setText(subtitles[position]);
        // The radio carries no text of its own; the title and subtitle views hold all the text.
        holder.radio.setText(null);
        // Checked state is rewritten on every bind, because a recycled row may still carry the
        // previous mark; an index of -1 leaves every row unchecked.
        holder.radio.setChecked(position == selectedIndex);
        return convertView;
    }

    private static class RadioViewHolder {

        private AppCompatCheckedTextView radio;
        private AppCompatTextView subtitle;
        private AppCompatTextView title;
    }
}
