/*
 * Returns a constant; no setting or build value can change it.
 */
package com.callavia.android.utilities;

public class Utility {

    /**
     * The news site's base without its scheme, ending in "/", e.g. "www.news-site.example/".
     */
    public static String getBaseUrlWithoutPrefix() {
        return "www.news-site.example/";
    }
}
