package app.prayer;

import java.util.ArrayList;

/**
 * A title, a subtitle and a raw list of items.
 */
public class Group {
   private String title;
   private String subtitle;
   private ArrayList items = new ArrayList();

    /**
     * Keeps the caller's list itself, not a copy, and getItems hands back that same list.
     */
    public Group(String title, String subtitle, ArrayList items) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }


}
