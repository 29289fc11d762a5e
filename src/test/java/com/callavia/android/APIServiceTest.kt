/*
 * Runs APIService calls against NewsServer in the same process and checks both sides: the JSON
 * that loopj hands to an Answer, and what the server recorded in lastPath, lastParams and its
 * per-token lists. The stored auth token decides whose lists change and whether anything is sent
 * at all. lastParams holds only the newest request, so each check on it must follow the call it is
 * about.
 */
package com.callavia.android

import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.sections.DbUtil
import com.callavia.android.services.APIService
import com.callavia.android.user.UserProfile
import com.loopj.android.http.RequestParams
import newsserver.NewsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class APIServiceTest : ServerTest() {

    private fun ids(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("id") }

    private fun bookmark(id: String, type: String, synced: Boolean) =
        Bookmark().apply { this.id = id; title = id; date = "2026-12-15"; contentType = type; this.synced = synced }

    /**
     * Holds the lock that the server takes while answering, so a list is copied between requests.
     * An unknown token or list gives an empty list.
     */
    private fun serverList(token: String, list: String) = synchronized(NewsServer::class.java) {
        NewsServer.lists[token]?.get(list)?.toList().orEmpty()
    }

    @Test
    fun articleByIdOrErrorObjectWhenMissing() {
        assertEquals("City council passes budget", json { APIService.getArticle("a1", it) }.getString("title"))
        // An unknown id makes NewsServer answer null, which handle sends as a 404 with an error
        // body, so the failure handler runs.
        val missing = answer { APIService.getArticle("nope", it) }
        assertEquals(404, missing.status)
        assertNotNull(missing.error)
    }

    @Test
    fun searchUsesFixedPageSizeAndLeavesOutEEdition() {
        val found = json { APIService.search(RequestParams("q", "front"), it) }
        // total counts every match before paging, so 0 means the filters left no asset, not that
        // the page was empty.
        assertEquals(0, found.getInt("total"))
        // lastParams holds only what the app sent, so this fails if l is left out, even though
        // NewsServer would page by 25 anyway.
        assertEquals("25", NewsServer.lastParams["l"])
        assertEquals(listOf("a1"), ids(json { APIService.search(RequestParams("q", "budget"), it) }.getJSONArray("rows")))
    }

    @Test
    fun forYouJoinsFollowedSectionsOnlyForRecommended() {
        Prefs.setForYouSections(listOf("news", "sports"))
        val recommended = json { APIService.getForYouItem("recommended", 0, 10, it) }
        // Sent as one comma-separated value, which NewsServer splits again before filtering by
        // section.
        assertEquals("news,sports", NewsServer.lastParams["c[]"])
        assertEquals("true", NewsServer.lastParams["recommend"])
        assertEquals(listOf("a1", "v1"), ids(recommended.getJSONArray("rows")))
        val section = json { APIService.getForYouItem("business", 0, 10, it) }
        // lastParams now belongs to the business request, which must carry no recommend flag.
        assertNull(NewsServer.lastParams["recommend"])
        assertEquals(listOf("a2"), ids(section.getJSONArray("rows")))
    }

    @Test
    fun authorPageProfileAndAssets() {
        assertEquals("Jane Doe", json { APIService.getUPublicUserInfo("jdoe", it) }.getString("name"))
        val assets = json { APIService.getAssetsForAuthor("jdoe", it) }
        assertEquals(listOf("a1", "a2", "e1"), ids(assets.getJSONArray("rows")))
        assertEquals("8", NewsServer.lastParams["l"])
    }

    @Test
    fun eEditionPublicationsEditionsPagesAndPdf() {
        // These answers are JSON arrays, so body is cast directly; json would fail casting them to
        // JSONObject.
        val publications = answer { APIService.getListPublications(it) }.body as JSONArray
        val pubId = publications.getJSONObject(0).getString("id")
        val editions = answer { APIService.getListEditions(pubId, it) }.body as JSONArray
        assertEquals(2, editions.length())
        val pages = json { APIService.getPageList("ed-1215", it) }.getJSONArray("pages")
        assertEquals(listOf("p1", "p2"), ids(pages))
        assertEquals(2, json { APIService.getPageData("p2", it) }.getInt("number"))
        assertTrue(json { APIService.getPDFData("ed-1215", it) }.getString("pdf").endsWith("ed-1215.pdf"))
    }

    @Test
    fun eEditionCallerHearsFailureWhenServerIsDown() {
        // A stopped server fails the connection, so the Answer gets an error. finally restarts the
        // server, though the next @Before would also do so.
        NewsServer.stop()
        try {
            assertNotNull(answer { APIService.getListEditions("daily", it) }.error)
        } finally {
            NewsServer.start()
        }
    }

    @Test
    fun setVideoMarkerPostsTokenAssetAndSeconds() {
        UserProfile.setAuthToken("viewer")
        assertTrue(json { APIService.setVideoMarker("v1", 42, it) }.getBoolean("success"))
        // The whole map is compared, so any extra field would fail the check. Values arrive as
        // strings, hence "42".
        assertEquals(mapOf("authtoken" to "viewer", "asset_id" to "v1", "seconds" to "42"), NewsServer.lastParams)
    }

    @Test
    fun bookmarkAddAndRemoveReachServer() {
        UserProfile.setAuthToken("reader")
        val saved = bookmark("v1", "video", false)
        DbUtil.saveBookmark(saved, true)
        waitFor { DbUtil.getUnsyncedBookmarks().isEmpty() }
        assertEquals(listOf("v1"), serverList("reader", "videos"))
        DbUtil.deleteBookmark(saved, true)
        // Only the server list shows the removal, since the local row was deleted before the call.
        waitFor { serverList("reader", "videos").isEmpty() }
        assertTrue(DbUtil.getBookmarks().isEmpty())
    }

    @Test
    fun updateBookmarksPushesUnsyncedThenMatchesServerLists() {
        UserProfile.setAuthToken("syncer")
        answer { APIService.addBookmark(bookmark("h1", "html", true), it) }
        DbUtil.saveBookmark(bookmark("a1", "article", false), false)
        DbUtil.saveBookmark(bookmark("v1", "video", false), false)
        DbUtil.saveBookmark(bookmark("a2", "article", true), false)
        // Before the update, h1 is only on the server, a1 and v1 are only local and unsynced, and
        // a2 is local and synced but on no server list.
        answer { APIService.updateBookmarks(it) }
        // a1 was pushed. a2 was not, because it was marked synced.
        assertEquals(listOf("a1"), serverList("syncer", "articles"))
        val local = DbUtil.getBookmarks()
        // a2 is dropped locally because no server list has it, and h1 is pulled down.
        assertEquals(setOf("a1", "v1", "h1"), local.map { it.id }.toSet())
        assertTrue(local.all { it.synced })
        assertEquals("Election results", local.first { it.id == "h1" }.title)
    }

    @Test
    fun updateBookmarksRemovesStaleBookmarksWhenServerHasNoLists() {
        UserProfile.setAuthToken("emptied")
        DbUtil.saveBookmark(bookmark("a2", "article", true), false)
        // get_lists answers an empty list for this token, and the synced a2 is still removed.
        answer { APIService.updateBookmarks(it) }
        assertTrue(DbUtil.getBookmarks().isEmpty())
    }

    @Test
    fun updateBookmarksFinishesAndKeepsUnpushedBookmarksOnErrorPages() {
        UserProfile.setAuthToken("outage")
        answer { APIService.addBookmark(bookmark("h1", "html", true), it) }
        DbUtil.saveBookmark(bookmark("a1", "article", false), false)
        // NewsServer answers paths ending in add_asset with a 503 HTML page. down stays set until
        // the next @Before clears it.
        NewsServer.down = "add_asset"
        answer { APIService.updateBookmarks(it) }
        // a1 failed to push and stays unsynced, yet h1 is still pulled, so one failed push does
        // not end the sync.
        assertEquals(mapOf("a1" to false, "h1" to true), DbUtil.getBookmarks().associate { it.id to it.synced })
        NewsServer.down = "get_assets"
        // A failing get_assets still lets the update end with status 200, while a failing
        // get_lists below reaches the caller as an error.
        assertEquals(200, answer { APIService.updateBookmarks(it) }.status)
        NewsServer.down = "get_lists"
        assertNotNull(answer { APIService.updateBookmarks(it) }.error)
    }

    @Test
    fun nothingIsSentWhileNoUserIsSignedIn() {
        // Cleared because the field is static and keeps the path of earlier tests. No token is
        // stored in this test.
        NewsServer.lastPath = null
        DbUtil.saveBookmark(bookmark("a1", "article", false), true)
        APIService.updateBookmarks(Answer())
        // A fixed wait replaces waitFor, since no request is meant to be made.
        Thread.sleep(200)
        assertNull(NewsServer.lastPath)
        assertEquals(1, DbUtil.getUnsyncedBookmarks().size)
    }
}
