/*
 * Builds requests to a remote content web service and hands the JSON answers to handlers from the
 * async HTTP library. Each call gets a new client with a fixed API-version header and user agent.
 * The URL carries credentials before '@', followed by the site's base address. Several wrappers
 * report failures to Crashlytics before passing them on. Bookmark sync takes several steps:
 * updateBookmarks pushes unsynced local bookmarks, then loadBookmarks fetches each remote list
 * through loadBookmarksLists and rebuilds the local table once all answers arrive, counting
 * pending requests in the shared static itemsLoading.
 */
package com.callavia.android.services;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIService {

    /**
     * Counts the bookmark requests still pending. updateBookmarks sets it to the number of pushes
     * and loadBookmarks resets it to the number of lists. Each callback decrements it, and the
     * callback that brings it to zero starts the next stage.
     */
    private static int itemsLoading = 0;

    /**
     * A new client instance is made for every request, so the header and user agent set here
     * belong to that request alone.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        // Both %s slots are filled with the fixed strings given here, so the user agent holds no
        // device or runtime data.
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "212.3", "com.example.newsapp"));
        return client;
    }

    public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler) {
        // The base address is joined right after '@' and right before the path, so it must have no
        // scheme and must end with a slash for the URL to be valid. The article id is added to the
        // query string as is, without encoding.
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + articleID + "&app_content=true";

        // log the URL without the credentials part
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));
        // Params are null because the whole query is already in the URL.
        getClient().get(url, null, responseHandler);
    }


    /**
     * Changes the caller's params object: the page size is set to 25 and "nsa" to "eedition",
     * replacing any values the caller gave for those keys.
     */
    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";
        params.put("l", "25");
        params.put("nsa", "eedition");
        getClient().get(url, params, responseHandler);
    }

    public static void getForYouItem(String sectionId, int offset, int limit, JsonHttpResponseHandler responseHandler) {

        // Example: "Recommended" with saved sections ["news", "sports"] builds "news,sports," and
        // trims it to "news,sports". That is sent as a single c[] value together with
        // recommend=true. Any other id is sent unchanged.
        boolean recommended = sectionId.equalsIgnoreCase("recommended");
        if (recommended) {
            StringBuilder builder = new StringBuilder();
            for (String item : Prefs.getForYouSections()) {
                builder.append(item).append(",");
            }
            sectionId = builder.toString();
            // The check guards the empty case: with no saved sections the string is "" and
            // substring(0, -1) would throw, so c[] is sent empty instead.
            if (sectionId.endsWith(","))
                sectionId = sectionId.substring(0, sectionId.length() - 1);
        }
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("c[]", sectionId);
        params.put("l", limit);
        params.put("o", offset);
        if (recommended)
            params.put("recommend", "true");
        params.put("t", "article,video,collection");
        getClient().get(url, params, responseHandler);
    }


    /**
     * The wrapper logs the array and reports failures to Crashlytics. Only the JSONArray success
     * and the JSONObject failure are forwarded, so other response shapes never reach the caller's
     * handler.
     */
    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/" + "?app=true";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getListEditions(String pubId, final JsonHttpResponseHandler responseHandler) {
        // Removes ampersands and spaces from the id before it goes into the query string, so "A &
        // B" becomes "AB" and an '&' cannot start a new parameter.
        String PUB_ID = pubId.replace("&", "").replace(" ", "");
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/" + "?pub_id=" + PUB_ID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Sends the playback position as a POST, using the auth token read at call time. The value is
     * sent under "seconds" exactly as passed in.
     */
    public static void setVideoMarker(String assetId, long timestamp, JsonHttpResponseHandler handler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", assetId);
        params.put("seconds", timestamp);

        getClient().post(url, params, handler);
    }

    /**
     * Unlike the publication and edition lists, this wrapper and the two after it expect a JSON
     * object and forward only object successes.
     */
    public static void getPageList(String editionId, final JsonHttpResponseHandler responseHandler) {

        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + editionId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    public static void getPageData(String pageId, final JsonHttpResponseHandler responseHandler) {

        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPDFData(String issueId, final JsonHttpResponseHandler responseHandler) {

        // This path has no webservice/v1 segment; the issue id is sent as the uuid parameter.
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + issueId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    /**
     * When the user is logged out the method returns at once and the handler is never called. The
     * handler may be null; it is checked before each use.
     */
    public static void addBookmark(final Bookmark bookmark, final JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) return;

        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        // The list name is the content type with an "s" added, except for "html", which stays as
        // is. For example "article" becomes "articles" and "video" becomes "videos". contentType
        // must not be null, or equals throws.
        params.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local row is marked synced only after the server accepts it. After a failure
                // it stays unsynced, so the next updateBookmarks sends it again.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null) handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);

            }

            // A failure with a non-JSON body takes the same path with a null error object, so the
            // caller still hears about it.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The result is only logged; no callback is given, and the local database is not touched here.
     */
    public static void removeBookmark(final Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) return;

        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Pushes the local changes first so the pull that follows sees them. Returns without a
     * callback when the user is logged out.
     */
    public static void updateBookmarks(final JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) return;

        List<Bookmark> bookmarks = DbUtil.getUnsyncedBookmarks();
        if (bookmarks.isEmpty())
            loadBookmarks(handler);
        else {
            // The counter is set before any request starts, so a callback cannot see zero too
            // early.
            itemsLoading = bookmarks.size();
            for (Bookmark b : bookmarks) {
                addBookmark(b, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Success and failure both decrement the counter, so the pull runs once
                        // every push has finished, whatever the outcome. Example: 3 unsynced
                        // bookmarks count down 3, 2, 1, 0, and the callback that reaches 0 calls
                        // loadBookmarks.
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }
                });
            }
        }

    }

    /**
     * This fetches the names of the user's lists, then the assets of each list. The local table is
     * rebuilt only when the last list has answered, or at once when the user has no lists.
     */
    private static void loadBookmarks(final JsonHttpResponseHandler handler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    JSONArray lists = response.getJSONArray("results");
                    // Resets the shared counter to the number of lists. The receiver below counts
                    // it down, and the loop uses it as its bound.
                    itemsLoading = lists.length();
                    List<Bookmark> newBookmarks = new ArrayList<>();

                    // Called once for each list. It gathers the assets from all lists, and the
                    // call that brings the counter to zero runs the reconciliation and the
                    // caller's completion.
                    BookmarkReceiver receiver = list -> {
                        itemsLoading--;
                        newBookmarks.addAll(list);
                        if (itemsLoading == 0) {

                            //save all new bookmarks
                            for (Bookmark b : newBookmarks) {
                                // Bookmarks not yet in the local table are inserted; those already
                                // there are updated with the server's fields.
                                if (!DbUtil.isBookmarked(b.id))
                                    DbUtil.saveBookmark(b, false);
                                else
                                    DbUtil.updateBookmark(b);
                            }

                            //delete old bookmarks or mark synced
                            for (Bookmark b : DbUtil.getBookmarks()) {
                                // ArrayList.contains compares with Bookmark's equals, so the
                                // match rule depends on how that class defines equality. An
                                // unsynced bookmark missing from the lists failed to push and
                                // stays for the next sync.
                                if (!b.synced && newBookmarks.contains(b))
                                    DbUtil.setBookmarkSynced(b);
                                // A synced bookmark missing from every remote list was removed on
                                // the server, so it is deleted locally.
                                if (b.synced && !newBookmarks.contains(b))
                                    DbUtil.deleteBookmark(b, false);
                            }

                            //completion handler
                            if (handler != null)
                                handler.onSuccess(statusCode, headers, response);
                        }
                    };
                    // One get_assets request per list name; each answer arrives through the
                    // receiver.
                    for (int i = 0; i < itemsLoading; i++) {
                        loadBookmarksLists(lists.getString(i), receiver);
                    }
                    // With no lists no request is made, so the counter is set to 1 and an empty
                    // result is delivered directly. The count then reaches 0, the reconciliation
                    // deletes every synced local bookmark, and the handler gets the success.
                    if (lists.length() == 0) {
                        itemsLoading = 1;
                        receiver.onReceived(new ArrayList<>());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A response that cannot be parsed, such as one without "results", is passed
                    // to the failure path below. That path reports it and informs the handler.
                    onFailure(statusCode, headers, ex, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches the assets of one list and always answers through the receiver, so the caller's
     * countdown can finish.
     */
    private static void loadBookmarksLists(String list, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn()) return;

        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    // Each asset becomes a Bookmark marked synced, because it came from the
                    // server. id, title, start_time and type are required; a missing one throws
                    // and goes to the catch.
                    JSONArray assets = response.getJSONArray("results");
                    ArrayList<Bookmark> newBookmarks = new ArrayList<>();
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();

                        bookmark.id = asset.getString("id");
                        bookmark.title = asset.getString("title");
                        bookmark.date = asset.getString("start_time");
                        bookmark.contentType = asset.getString("type");
                        bookmark.synced = true;
                        // preview_url and media.url are optional and are only set when present and
                        // not null.
                        if (!asset.isNull("preview_url"))
                            bookmark.previewUrl = asset.getString("preview_url");
                        if (!asset.isNull("media")) {
                            JSONObject media = asset.getJSONObject("media");
                            if (!media.isNull("url"))
                                bookmark.mediaUrl = media.getString("url");
                        }

                        newBookmarks.add(bookmark);
                    }

                    receiver.onReceived(newBookmarks);

                } catch (Exception ex) {
                    // A parse error still sends an empty list, so the pending count still drops by
                    // one for this list.
                    receiver.onReceived(new ArrayList<>());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                receiver.onReceived(new ArrayList<>());
            }

            // Array failures, text failures and array successes all lead to exactly one onReceived
            // call with an empty list, so no path leaves the countdown waiting.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                receiver.onReceived(new ArrayList<>());
            }
        });
    }

    /**
     * Callback used by loadBookmarksLists to return one list's bookmarks to the counting receiver
     * in loadBookmarks.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

//    Get public profile

    public static void getUPublicUserInfo(String query, JsonHttpResponseHandler handler) {
        // Looks up a public profile by the given query, sent as "user". No auth token is sent.
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";
        RequestParams params = new RequestParams();
        params.put("user", query);

        getClient().post(url, params, handler);
    }

    /**
     * Author search is a GET limited to 8 results and filtered by the author id under "a".
     */
    public static void getAssetsForAuthor(String authorId, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("a", authorId);
        params.put("l", 8);
        getClient().get(url, params, responseHandler);
    }
}
