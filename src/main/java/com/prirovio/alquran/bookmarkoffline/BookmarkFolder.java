/*
 * A bookmark folder mapped to JSON by Gson through the @SerializedName keys. It holds a local id,
 * a name, an online id, a deleted value and a list of bookmark items that the accessors read and
 * change.
 */
package com.prirovio.alquran.bookmarkoffline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookmarkFolder {
    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("items")
    public ArrayList<BookmarkItem> items;

    @SerializedName("id_online")
    private Integer id_online;

    @SerializedName("deleted")
    private Integer deleted;

    /**
     * Starts the folder with a new, empty item list.
     */
    public BookmarkFolder(int id, String name, int _id_online, int _deleted){
        this.id= id;
        this.name= name;
        items= new ArrayList<BookmarkItem>();
        id_online = _id_online;
        deleted = _deleted;
    }

    /**
     * Stores the given list itself, so later changes through either reference are seen by both.
     */
    public BookmarkFolder(int id, String name, ArrayList<BookmarkItem> items, int _id_online, int _deleted){
        this.id= id;
        this.name= name;
        this.items= items;
        id_online = _id_online;
        deleted = _deleted;
    }

    public Integer getID(){
        return id;
    }

    public Integer getIDOnline(){
        return id_online;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public BookmarkItem getItem(int position){
        return items.get(position);
    }

    public int getItemCount(){
        return items.size();
    }

    public String getName(){
        return name;
    }

    /**
     * Removes the first item equal to the argument. If none is equal, nothing changes.
     */
    public void removeItem(BookmarkItem item){
        items.remove(item);
    }

    /**
     * Removes by index, because an int argument makes ArrayList pick remove(int) over
     * remove(Object).
     */
    public void removeItem(int position){
        items.remove(position);
    }

    public void setName(String name){
        this.name= name;
    }
}
