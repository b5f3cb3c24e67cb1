package menu;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionMenu: the id handed to the listener, a title and an icon.
 */
public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
