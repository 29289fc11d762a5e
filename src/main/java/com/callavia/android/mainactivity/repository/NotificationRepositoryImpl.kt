/*
 * Talks to one notification web service, where the action query parameter selects the operation:
 * register, token_refresh, topics, subscribe or unsubscribe. Each method builds a GET URI from the
 * same base and adds the device token or tokens, any topic id and a profile parameter. It then
 * queues a VolleyGetRequest whose listener resumes the suspended caller. Registration, token
 * refresh, subscribe and unsubscribe resolve to a Boolean, while the topics query resolves to a
 * list of NotificationTopic. The class holds no state besides the queue and the base URL.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    NotificationRepository {

    /**
     * Every request targets this single endpoint and differs only in its query parameters.
     */
    private val baseUrl = "https://www.news-site.example/tncms/webservice/v1/app/notification"

    override suspend fun registerFirebaseToken(token: String) =
        suspendCoroutine { continuation: Continuation<Boolean> ->
            val listener = Response.Listener<Boolean> { response -> continuation.resume(response) }

            // Values passed to appendQueryParameter are percent-encoded, so tokens with reserved
            // characters reach the server intact.
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "register")
                .appendQueryParameter("token", token)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }

    override suspend fun updateFirebaseToken(oldToken: String, newToken: String) =
        suspendCoroutine { continuation: Continuation<Boolean> ->
            val listener = Response.Listener<Boolean> { response -> continuation.resume(response) }

            // Both the outgoing and the replacement token travel in one request, under separate
            // parameter names.
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "token_refresh")
                .appendQueryParameter("old_token", oldToken)
                .appendQueryParameter("new_token", newToken)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }

    override suspend fun getSubscribedTopics(token: String) =
        suspendCoroutine { continuation: Continuation<List<NotificationTopic>> ->
            val listener = Response.Listener<List<NotificationTopic>> { response -> continuation.resume(response) }

            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "topics")
                .appendQueryParameter("token", token)
                .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun subscribe(token: String, topicId: String) =
        suspendCoroutine { continuation: Continuation<Boolean> ->
            val listener = Response.Listener<Boolean> { response -> continuation.resume(response) }

            // Subscribe and unsubscribe differ only in the action value; both name a single topic
            // by its id.
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "subscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }


    override suspend fun unsubscribe(token: String, topicId: String) =
        suspendCoroutine { continuation: Continuation<Boolean> ->
            val listener = Response.Listener<Boolean> { response -> continuation.resume(response) }

            // Resolves to the Boolean delivered by the request, the same as subscribe.
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "unsubscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()


            val volleyGetRequest = VolleyGetRequest(uri, continuation, listener)
            requestQueue.add(volleyGetRequest)
        }
}
