/*
 * Holds a title, a subtitle and a list of LabeledText. The constructor stores the caller's list
 * itself in place of the initial empty list, so getItems shares that list, and a null argument
 * leaves items null.
 */
package app.prayer;

import java.util.ArrayList;

/**
 * A title, a subtitle and a list of search result verses.
 */
public class Group {
   private String title;
   private String subtitle;
   private ArrayList<LabeledText> items = new ArrayList<>();

    public Group(String title, String subtitle, ArrayList<LabeledText> items) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }

    public ArrayList<LabeledText> getItems() {
        return items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }


}
