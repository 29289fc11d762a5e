/*
 * Hourly and daily forecasts by zipcode. RepositoryTest expects them to ask for periods of 48 and
 * 7.
 */
package com.callavia.android.mainactivity.repository

import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather

interface WeatherRepository {
    suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather>
    suspend fun getDailyWeather(zipcode: String): List<DailyWeather>
}
