/*
 * Profile, configs and feeds come back as raw JSON strings for callers to parse, while markers and
 * schedules come back already parsed. RepositoryTest expects a failed request to throw rather than
 * give null.
 */
package com.callavia.android.mainactivity.repository

import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker

interface MainRepository {
    suspend fun getProfile(versionSelected: Int): String?
    suspend fun getMainConfig(suffix: String): String?
    suspend fun getSectionsConfig(suffix: String): String?
    suspend fun getRecentMarkers(authToken: String): List<Marker>
    suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule>
    suspend fun getSectionFeed(url: String): String?
}
