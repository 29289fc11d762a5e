/*
 * Reads the auth token from the private "user_profile" preferences on every call, so isLoggedIn
 * follows the latest setAuthToken at once. The token is kept apart from the "prefs" file that
 * Prefs uses.
 */
package com.callavia.android.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.callavia.android.NewsApplication;

/**
 * The signed-in user, kept in the app's SharedPreferences. Signing in is a service of its own;
 * setAuthToken stores the token that it gives, and null signs out.
 */
public class UserProfile {

    private static final String AUTH_TOKEN = "auth_token";

    private static SharedPreferences prefs() {
        return NewsApplication.getContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public static String getAuthToken() {
        return prefs().getString(AUTH_TOKEN, null);
    }

    public static void setAuthToken(String authToken) {
        // Android treats a null value in putString as removing the key, so getAuthToken then falls
        // back to its null default.
        prefs().edit().putString(AUTH_TOKEN, authToken).apply();
    }
}
