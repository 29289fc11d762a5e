/*
 * Drives the three repositories that the app's own NewsApplication built, running each suspend
 * call through call. Each test checks the parsed result together with the path and parameters that
 * NewsServer recorded. The failure tests rely on call rethrowing: a 404 must arrive as Volley's
 * ServerError with its status, and a body of the wrong shape as Gson's JsonSyntaxException.
 * Notification tests use fresh tokens, because NewsServer's static maps are never cleared between
 * tests.
 */
package com.callavia.android

import com.android.volley.Response
import com.android.volley.ServerError
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.services.APIService
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.network.VolleyPostRequest
import com.google.gson.JsonSyntaxException
import newsserver.NewsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RepositoryTest : ServerTest() {

    @Test
    fun hostCreatedApplicationGetsProfileLatestOrByVersion() {
        val latest = JSONObject(call { app.mainRepository.getProfile(0) })
        assertEquals(3, latest.getInt("version"))
        // Version 0 sends no version, so NewsServer answers with the last profile in its array.
        assertFalse(NewsServer.lastParams.containsKey("version"))
        assertEquals(2, JSONObject(call { app.mainRepository.getProfile(2) }).getInt("version"))
        // A given version is sent and matched as a string against each profile's version.
        assertEquals("2", NewsServer.lastParams["version"])
    }

    @Test
    fun configsBySuffixOrFullUrl() {
        assertEquals("Local", JSONObject(call { app.mainRepository.getMainConfig("local") }).getString("title"))
        assertEquals("Sports", JSONObject(call { app.mainRepository.getMainConfig("https://www.news-site.example/sports") }).getString("title"))
        // A full URL gets /index.json appended; NewsServer serves such paths as files from its
        // site data.
        assertEquals("/sports/index.json", NewsServer.lastPath)
        val sections = JSONArray(call { app.mainRepository.getSectionsConfig("local") })
        assertEquals("news", sections.getJSONObject(0).getString("id"))
    }

    @Test
    fun missingConfigResumesWithVolleyError() {
        val error = runCatching { call { app.mainRepository.getMainConfig("nowhere") } }.exceptionOrNull()
        // call rethrows what the coroutine resumed with, and runCatching keeps it. Volley's error
        // for a 404 is a ServerError or a subclass of it.
        assertTrue(error is ServerError)
        assertEquals(404, (error as ServerError).networkResponse.statusCode)
    }

    @Test
    fun sectionFeedFromSectionsConfig() {
        // The feed URL is read from the first section, so the section config and the feed data
        // must agree.
        val feedUrl = JSONArray(call { app.mainRepository.getSectionsConfig("local") }).getJSONObject(0).getString("feed")
        val feed = JSONObject(call { app.mainRepository.getSectionFeed(feedUrl) })
        assertEquals(2, feed.getJSONArray("items").length())
    }

    @Test
    fun liveScheduleParsedFromMainConfigUrl() {
        val url = JSONObject(call { app.mainRepository.getMainConfig("local") }).getString("live_schedule")
        val schedule = call { app.mainRepository.getLiveVideoSchedule(url) }
        assertEquals(LiveSchedule("Morning report", "2026-12-16T07:00"), schedule[0])
        assertEquals(2, schedule.size)
    }

    @Test
    fun bodyThatIsNotTheListenersTypeResumesWithParseError() {
        // That URL holds a config object, so Gson fails reading it as a schedule list.
        val error = runCatching { call { app.mainRepository.getLiveVideoSchedule("https://www.news-site.example/local/index.json") } }
        assertTrue(error.exceptionOrNull() is JsonSyntaxException)
    }

    @Test
    fun recentMarkersNewestFirstOnePerAsset() {
        UserProfile.setAuthToken("marker-user")
        for ((asset, seconds) in listOf("a1" to 10L, "v1" to 20L, "a1" to 30L)) {
            answer { APIService.setVideoMarker(asset, seconds, it) }
        }
        // Setting a1 again moves it to the end of the token's map, and get_recent_markers puts
        // each entry at the front. The result is a1 at 30, then v1 at 20, and the a1 at 10 is
        // gone.
        assertEquals(listOf(Marker("a1", 30), Marker("v1", 20)), call { app.mainRepository.getRecentMarkers("marker-user") })
    }

    @Test
    fun hourlyWeather() {
        val hours = call { app.weatherRepository.getHourlyWeather("12345") }
        assertEquals(3, hours.size)
        // NewsServer cuts the forecast to period entries, so 3 results under period 48 means the
        // data holds only three.
        assertEquals(33.5, hours[1].temperature, 0.0)
        assertEquals("48", NewsServer.lastParams["period"])
    }

    @Test
    fun dailyWeather() {
        val days = call { app.weatherRepository.getDailyWeather("12345") }
        assertEquals(listOf(38.0, 41.0), days.map { it.high })
        assertEquals("noaa", NewsServer.lastParams["vendor"])
        assertEquals("7", NewsServer.lastParams["period"])
    }

    @Test
    fun tokenRegisterAndRefreshMovesTopics() {
        val repository = app.notificationRepository
        // Before register the token has no topic set, so subscribe answers false.
        assertFalse(call { repository.subscribe("unregistered", "sports") })
        assertTrue(call { repository.registerFirebaseToken("old-token") })
        assertTrue(call { repository.subscribe("old-token", "sports") })
        // token_refresh moves the topic set to the new token and removes the old one.
        assertTrue(call { repository.updateFirebaseToken("old-token", "new-token") })
        assertEquals(listOf(NotificationTopic("sports", "Sports")), call { repository.getSubscribedTopics("new-token") })
        assertEquals(emptyList<NotificationTopic>(), call { repository.getSubscribedTopics("old-token") })
        // The old token was removed, so a second refresh from it finds nothing.
        assertFalse(call { repository.updateFirebaseToken("old-token", "other-token") })
    }

    @Test
    fun subscribeAndUnsubscribeShowInTopics() {
        val repository = app.notificationRepository
        call { repository.registerFirebaseToken("topic-token") }
        assertTrue(call { repository.subscribe("topic-token", "breaking") })
        // An id absent from the server's topics is refused.
        assertFalse(call { repository.subscribe("topic-token", "no-such-topic") })
        assertEquals(listOf("breaking"), call { repository.getSubscribedTopics("topic-token") }.map { it.id })
        assertTrue(call { repository.unsubscribe("topic-token", "breaking") })
        // Removing a topic that is not subscribed answers false.
        assertFalse(call { repository.unsubscribe("topic-token", "breaking") })
        assertEquals(emptyList<NotificationTopic>(), call { repository.getSubscribedTopics("topic-token") })
    }

    @Test
    fun postRequestSendsMapAsFormFields() {
        val body = call {
            suspendCoroutine<String> { cont ->
                val url = "https://www.news-site.example/tncms/webservice/v1/user/get_public_profile"
                app.requestQueue.add(VolleyPostRequest(url, mapOf("user" to "jdoe"), cont, Response.Listener { cont.resume(it) }))
            }
        }
        assertEquals("Jane Doe", JSONObject(body).getString("name"))
        // NewsServer merges the query and the body fields into lastParams. An exact match means
        // the map went as form fields and nothing was sent in the query.
        assertEquals(mapOf("user" to "jdoe"), NewsServer.lastParams)
    }
}
