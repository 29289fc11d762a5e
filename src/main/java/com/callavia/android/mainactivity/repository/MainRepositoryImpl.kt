/*
 * Builds GET URLs for the app profile, site and section configuration, video markers, live
 * schedule and section feeds, and turns each Volley request into a suspending call. Every method
 * follows one pattern: it creates a listener that resumes the coroutine with the response, builds
 * a URI, hands the URI, continuation and listener to VolleyGetRequest, and adds that request to
 * the shared RequestQueue. The caller stays suspended until the continuation is resumed. Because
 * suspendCoroutine is used, cancelling the caller does not remove the queued request. Each call
 * yields the type named by its continuation and listener.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    MainRepository {

    /**
     * Prefix for the profile and marker endpoints; the configuration methods build their own
     * host-based URLs instead.
     */
    private val baseUrl = "https://www.news-site.example/tncms/webservice/v1"

    override suspend fun getProfile(versionSelected: Int) =
        suspendCoroutine { continuation: Continuation<String?> ->
            val listener = Response.Listener<String?> { response -> continuation.resume(response) }
            val builder = Uri.parse("$baseUrl/app/profile")
                .buildUpon()
            builder.appendQueryParameter("id", "YOUR_PROFILE_ID")
            // Zero means no version was chosen, so the parameter is left out; a value of 3 appends
            // version=3 after the id parameter.
            if (versionSelected != 0) {
                builder.appendQueryParameter("version", versionSelected.toString())
            }
            val uri = builder.build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }

    override suspend fun getMainConfig(suffix: String) =
        suspendCoroutine { continuation: Continuation<String?> ->
            val listener = Response.Listener<String?> { response -> continuation.resume(response) }


            // The suffix may already be a full URL
            var baseUrlString = "https://www.news-site.example/$suffix/index.json"
            if (suffix.contains("http")) {
                baseUrlString = "$suffix/index.json"
            }
            val uri = Uri.parse(baseUrlString)
                .buildUpon()
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun getSectionsConfig(suffix: String) =
        suspendCoroutine { continuation: Continuation<String?> ->
            val listener = Response.Listener<String?> { response -> continuation.resume(response) }


            var baseUrlString = "https://www.news-site.example/$suffix/sections/index.json"

            // Same rule as the main config: a suffix containing http replaces the fixed host, and
            // /sections/index.json is appended either way.
            if (suffix.contains("http")) {
                baseUrlString = "${suffix}/sections/index.json"
            }
            val uri = Uri.parse(baseUrlString)
                .buildUpon()
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun getRecentMarkers(authToken: String) =
        suspendCoroutine { continuation: Continuation<List<Marker>> ->
            val listener = Response.Listener<List<Marker>> { response -> continuation.resume(response) }


            // appendQueryParameter percent-encodes the token, so reserved characters in it do not
            // break the query.
            val uri = Uri.parse("$baseUrl/video/get_recent_markers")
                .buildUpon()
                .appendQueryParameter("authtoken", authToken)
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun getLiveVideoSchedule(url: String) =
        suspendCoroutine { continuation: Continuation<List<LiveSchedule>> ->
            val listener = Response.Listener<List<LiveSchedule>> { response -> continuation.resume(response) }


            // The URL is used exactly as given; buildUpon().build() adds no parameters or path.
            val uri = Uri.parse(url)
                .buildUpon()
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun getSectionFeed(url: String) =
        suspendCoroutine { continuation: Continuation<String?> ->
            val listener = Response.Listener<String?> { response -> continuation.resume(response) }


            // As with the schedule, the caller supplies the complete feed URL, and the response
            // comes back as nullable text.
            val uri = Uri.parse(url)
                .buildUpon()
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }
}
