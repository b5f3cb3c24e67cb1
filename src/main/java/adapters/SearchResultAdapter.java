/*
 * Backs an expandable list of search results. Group rows show a title and subtitle, and child rows
 * show a verse label, an optional sajdah icon and the verse text with query matches colored. The
 * group list is copied into a new ArrayList at construction, so later additions or removals in the
 * caller's list do not appear; the Group objects themselves are shared. A matchMode of 0
 * highlights each word of the query separately; any other value highlights the whole query as one
 * phrase.
 */
package adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.prayer.Group;
import app.prayer.LabeledText;
import app.util.AppUtils;
import app.helpers.TypefaceApplier;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchResultAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ArrayList<Group> groups;
    private String query = "";
    private final boolean lightMode;
    private int matchMode = 0;

    public SearchResultAdapter(Context context, ArrayList<Group> groups, String query, boolean lightMode, int matchMode) {
        this.context = context;
        this.groups = new ArrayList<>();
        this.groups.addAll(groups);
        this.query = query;
        this.lightMode = lightMode;
        this.matchMode = matchMode;
    }

    /**
     * True for fifteen fixed sura and ayah pairs: sura 32 ayah 15 returns true, while sura 32 ayah
     * 16 returns false.
     */
    private boolean isSajdah(int sura, int ayah) {
        return sura == 7 && ayah == 206 ||
                sura == 13 && ayah == 15 ||
                sura == 16 && ayah == 50 ||
                sura == 17 && ayah == 109 ||
                sura == 19 && ayah == 58 ||
                sura == 22 && ayah == 18 ||
                sura == 22 && ayah == 77 ||
                sura == 25 && ayah == 60 ||
                sura == 27 && ayah == 26 ||
                sura == 32 && ayah == 15 ||
                sura == 38 && ayah == 24 ||
                sura == 41 && ayah == 38 ||
                sura == 53 && ayah == 62 ||
                sura == 84 && ayah == 21 ||
                sura == 96 && ayah == 19;
    }

    @Override
    public LabeledText getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Escapes only the characters (, ), [ and ., so "1.5" becomes a pattern matching a literal
     * dot. Any other regex characters keep their meaning, and a pattern that fails to compile is
     * caught by the callers.
     */
    private String escapeRegex(String s) {
        return s.replace("(", "\\(").replace(")", "\\)").replace("[", "\\[").replace(".", "\\.");
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LabeledText child = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(lightMode ? R.layout.row_search_verse_light : R.layout.row_search_verse_dark, parent, false);
        }
        TextView text1 = convertView.findViewById(R.id.verse_label);
        AppCompatTextView text2 = convertView.findViewById(R.id.search_verse_text);
        final ImageView imageView = convertView.findViewById(R.id.sajdah_icon);
        // The label is parsed as the sura number and the text as the ayah number; a non-numeric
        // value throws NumberFormatException here.
        if (isSajdah(Integer.parseInt(child.getLabel()), Integer.parseInt(child.getText())))
            imageView.setVisibility(View.VISIBLE);
        else imageView.setVisibility(View.GONE);
        text1.setText(child.getText());
        // Font and size are reapplied on every bind, because a recycled row keeps whatever was set
        // before.
        TypefaceApplier.applyAppCompatTypeface(text2, "rr.ttf", context);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // getCode supplies both the displayed verse text and the text searched, so span offsets
        // line up with what is shown.
        SpannableStringBuilder builder = new SpannableStringBuilder(child.getCode());
        if (matchMode == 0) {
            // Each part returned by splitWords is compiled and matched separately, ignoring case.
            String[] parts = AppUtils.splitWords(query);
            if (parts.length > 0)
                for (String part : parts) {
                    String escaped = escapeRegex(part);
                    try {
                        Pattern pattern = Pattern.compile(escaped, Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(child.getCode());
                        // Every match gets its own colored span; exclusive-exclusive spans do not
                        // stretch over text inserted at their edges.
                        while (matcher.find())
                            builder.setSpan(
                                    new ForegroundColorSpan(App.getColorCompat(context, lightMode ? R.color.search_highlight_light : R.color.search_highlight_dark)),
                                    matcher.start(),
                                    matcher.end(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (PatternSyntaxException e) {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
        } else {
            // The whole query, escaped as one pattern, is matched ignoring case.
            String escaped = escapeRegex(query);
            try {
                Pattern pattern = Pattern.compile(escaped, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(child.getCode());
                while (matcher.find())
                    builder.setSpan(new ForegroundColorSpan(App.getColorCompat(context, lightMode ? R.color.search_highlight_light : R.color.search_highlight_dark)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        text2.setText(builder, TextView.BufferType.SPANNABLE);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are their positions, just as child ids are positions within their group.
        return groupPosition;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group view is reused whether the group is expanded or not, since the layout
        // depends only on the light mode.
        final Group group = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(lightMode ? R.layout.row_search_group_light : R.layout.row_search_group_dark, parent, false);
        }
        TextView text1 = convertView.findViewById(R.id.category_title);
        TextView text2 = convertView.findViewById(R.id.category_subtitle);
        text1.setText(group.getTitle());
        text2.setText(group.getSubtitle());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every result row is selectable, so clicks on any child reach the list's child-click
        // handler.
        return true;
    }
}
