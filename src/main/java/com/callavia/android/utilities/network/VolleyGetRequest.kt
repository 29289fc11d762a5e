package com.callavia.android.utilities.network

import android.net.Uri
import kotlin.coroutines.resumeWithException

/**
 * Errors resume cont with the Volley error; the response body goes only to listener.
 */
class VolleyGetRequest<T>(uri: Uri, cont: kotlin.coroutines.Continuation<T>, listener: com.android.volley.Response.Listener<String>) :
	com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
		uri.toString(),
		listener,
		com.android.volley.Response.ErrorListener { error -> cont.resumeWithException(error) }
	) {
	@Throws(com.android.volley.AuthFailureError::class)
	override fun getHeaders(): MutableMap<String, String> {
		val headers = HashMap<String, String>()
		val userAgent = "BLOXNX/%s (%s); Android)"
		headers["User-Agent"] = String.format(userAgent, "212.3", "com.big10central.android")
		headers["Authorization"] = okhttp3.Credentials.basic("YOUR_API_KEY", "YOUR_API_SECRET")
		headers["X-Callavia-Now-API-Version"] = "3.0"

		// 20-second timeout, no retries, no backoff multiplier.
		retryPolicy = com.android.volley.DefaultRetryPolicy(20000, 0, 0f)

		return headers
	}
}
