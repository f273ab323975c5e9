/*
 * Holds one level's background, author details, difficulty string and the list of items to find,
 * and counts how many of those items are found by walking the list.
 */
package com.zendanor.ftdiva1.levelpack.storage;

import com.brirelin.template.levelpack.storage.ILevel;

import java.util.List;

public class Level implements ILevel {
    private String bg;
    private String author;
    private List<LevelItem> items;
    private String authorLink;
    private String diff;

    public Level() {
    }

    /**
     * Returns true for an empty list and stops at the first unfound item; a null items list throws
     * a NullPointerException.
     */
    public boolean isAllItemsFound() {
        for (LevelItem li : items) {
            if (!li.isFound()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts across the whole list, so with 5 items of which 2 are found it returns 2.
     */
    public int getFoundCount() {
        int count = 0;
        for (LevelItem li : items) {
            if (li.isFound()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getBg() {
        return bg;
    }

    public String getDiff() {
        return diff;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public List<LevelItem> getItems() {
        return items;
    }

    /**
     * Stores the list as given; both found checks read the items in it.
     */
    public void setItems(List<LevelItem> items) {
        this.items = items;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorLink() {
        return authorLink;
    }

    public void setAuthorLink(String authorLink) {
        this.authorLink = authorLink;
    }

    @Override
    public String toString() {
        return "Level{" +
                "bg='" + bg + '\'' +
                ", author='" + author + '\'' +
                ", items=" + items +
                ", authorLink='" + authorLink + '\'' +
                '}';
    }
}
