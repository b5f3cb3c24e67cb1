package menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup menu of icon-and-title entries, shown under the view that opens it.
 */
public class ActionMenu {

    public interface OnActionItemClickListener {
        void onItemClick(ActionMenu source, int position, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;
    private ListPopupWindow popup;
    private int animationStyle;

    /** orientation 1 lists the entries one under the other. */
    public ActionMenu(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addItem(ActionItem item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void show(View anchor) {
        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ActionItem item = items.get(position);
                view.setText(item.title);
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
                view.setCompoundDrawablePadding(view.getPaddingStart());
                return view;
            }
        };
        popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setContentWidth((int) (240 * context.getResources().getDisplayMetrics().density));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            if (listener != null) {
                listener.onItemClick(this, position, items.get(position).actionId);
            }
        });
        popup.show();
    }
}
