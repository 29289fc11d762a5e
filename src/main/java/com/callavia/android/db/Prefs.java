/*
 * Keeps the followed section ids as a single comma-joined string in the private "prefs"
 * SharedPreferences file, opened through the application context on each call.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callavia.android.NewsApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Prefs {

    private static final String FOR_YOU_SECTIONS = "for_you_sections";

    private static SharedPreferences prefs() {
        return NewsApplication.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The ids of the sections that the user follows, in the order that they were set.
     */
    public static List<String> getForYouSections() {
        String sections = prefs().getString(FOR_YOU_SECTIONS, "");
        // An unset or empty value reads as an empty list, not as a list with one empty id.
        // "news,sports" reads as [news, sports], and an id holding a comma would come back split
        // in two.
        return sections.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sections.split(",")));
    }

    public static void setForYouSections(List<String> sections) {
        prefs().edit().putString(FOR_YOU_SECTIONS, TextUtils.join(",", sections)).apply();
    }
}
