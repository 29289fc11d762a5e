/*
 * A date's forecast high and low, with the date kept as text.
 */
package com.callavia.android.mainactivity.model

data class DailyWeather(val date: String, val high: Double, val low: Double)
