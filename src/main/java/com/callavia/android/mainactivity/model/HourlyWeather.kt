/*
 * A forecast temperature for a time kept as text.
 */
package com.callavia.android.mainactivity.model

data class HourlyWeather(val time: String, val temperature: Double)
