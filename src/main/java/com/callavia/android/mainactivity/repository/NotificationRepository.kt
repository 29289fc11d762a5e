/*
 * Push-token calls: register a token, move its subscriptions to a refreshed token, and list, add
 * or remove topics, with each change answered as success or failure.
 */
package com.callavia.android.mainactivity.repository

import com.callavia.android.config.model.NotificationTopic

interface NotificationRepository {
    suspend fun registerFirebaseToken(token: String): Boolean
    suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean
    suspend fun getSubscribedTopics(token: String): List<NotificationTopic>
    suspend fun subscribe(token: String, topicId: String): Boolean
    suspend fun unsubscribe(token: String, topicId: String): Boolean
}
