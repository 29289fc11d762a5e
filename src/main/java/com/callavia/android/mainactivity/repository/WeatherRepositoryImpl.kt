/*
 * Fetches hourly and daily forecasts for a ZIP code from the weather forecast endpoint, each as a
 * suspending call over a Volley GET request. Both methods queue a VolleyGetRequest whose listener
 * resumes the caller with the list of forecast entries.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    WeatherRepository {
    private val baseUrl = "https://www.news-site.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String) =
        suspendCoroutine { cont: Continuation<List<HourlyWeather>> ->
            val forecastResponseListener = Response.Listener<List<HourlyWeather>> { response -> cont.resume(response) }

            // The hourly request sends type=hourly and period=48; the zipcode is percent-encoded
            // as a query value.
            val uri = Uri.parse("$baseUrl/weather/forecast")
                .buildUpon()
                .appendQueryParameter("type", "hourly")
                .appendQueryParameter("period", "48")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val volleyGetRequest = VolleyGetRequest(uri, cont, forecastResponseListener)

            requestQueue.add(volleyGetRequest)
        }

    override suspend fun getDailyWeather(zipcode: String) =
        suspendCoroutine { cont: Continuation<List<DailyWeather>> ->
            val forecastResponseListener = Response.Listener<List<DailyWeather>> { response -> cont.resume(response) }

            // Unlike the hourly request, this one also names a vendor, and it asks for type=daily
            // with period=7.
            val uri = Uri.parse("$baseUrl/weather/forecast")
                .buildUpon()
                .appendQueryParameter("vendor", "noaa")
                .appendQueryParameter("type", "daily")
                .appendQueryParameter("period", "7")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val volleyGetRequest = VolleyGetRequest(uri, cont, forecastResponseListener)

            // The coroutine resumes later, from the listener or from the request holding the
            // continuation, not here.
            requestQueue.add(volleyGetRequest)
        }
}
