/*
 * A bookmark row as DbUtil stores it. Equality and hashing read only id, so a copy with a
 * different title or synced flag still matches, and two bookmarks with null ids are equal.
 */
package com.callavia.android.db.model;

import java.util.Objects;

/**
 * A saved asset. Two bookmarks are equal when their ids are.
 */
public class Bookmark {
    public String id;
    public String title;
    public String date;
    public String contentType;
    public String previewUrl;
    public String mediaUrl;
    public boolean synced;

    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && Objects.equals(id, ((Bookmark) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
