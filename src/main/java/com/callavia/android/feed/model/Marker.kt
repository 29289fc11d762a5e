/*
 * A playback position in seconds for the asset named by the JSON key asset_id.
 */
package com.callavia.android.feed.model

import com.google.gson.annotations.SerializedName

data class Marker(@SerializedName("asset_id") val assetId: String, val seconds: Long)
