/*
 * Text rows from the base array adapter, each given a left icon from a parallel array and 12 dp of
 * space between icon and text.
 */
package adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirovio.alquran.R;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<String>
{

    private final List<Integer> icons;

    public IconArrayAdapter(Context context, String[] strings, Integer[] integers)
    {
        super(context, R.layout.row_icon_option, strings);
        // Icons are looked up by the same position as the strings, so this array needs at least as
        // many entries.
        icons = Arrays.asList(integers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View item = super.getView(position, convertView, parent);
        AppCompatTextView text = item.findViewById(R.id.nav_option_text);
        // The zeros leave the top, right and bottom drawables empty.
        text.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        int dps = 12;
        // Converts 12 dp to pixels using the screen density, so at a density of 2.0 the padding is
        // 24 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getContext().getResources().getDisplayMetrics());
        text.setCompoundDrawablePadding(padding);
        return item;
    }
}
