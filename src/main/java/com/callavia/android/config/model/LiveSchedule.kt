/*
 * A title with a start time, which Gson reads from the key start_time.
 */
package com.callavia.android.config.model

import com.google.gson.annotations.SerializedName

data class LiveSchedule(val title: String, @SerializedName("start_time") val startTime: String)
