/*
 * Posts map as form parameters through Volley; the raw body goes to listener as a String, and only
 * a Volley error resumes cont, with that error.
 */
package com.callavia.android.utilities.network

import kotlin.coroutines.resumeWithException

class VolleyPostRequest<T>(
	url: String,
	val map: Map<String, String>,
	cont: kotlin.coroutines.Continuation<T>,
	listener: com.android.volley.Response.Listener<String>)
	: com.android.volley.toolbox.StringRequest(
		com.android.volley.Request.Method.POST,
		url,
		listener,
		com.android.volley.Response.ErrorListener { error -> cont.resumeWithException(error) })
{

	@Throws(com.android.volley.AuthFailureError::class)
	override fun getHeaders(): MutableMap<String, String> {
		val headers = HashMap<String, String>()
		val userAgent = "BLOXNX/%s (%s); Android)"
		headers["User-Agent"] = String.format(userAgent, "212.3", "com.big10central.android")
		headers["Authorization"] = okhttp3.Credentials.basic("YOUR_API_KEY", "YOUR_API_SECRET")
		headers["X-Callavia-Now-API-Version"] = "3.0"

		// Set on each header read: a 20-second timeout and no retries.
		retryPolicy = com.android.volley.DefaultRetryPolicy(20000, 0, 0f)

		return headers
	}

	@Throws(com.android.volley.AuthFailureError::class)
	override fun getParams(): Map<String, String> {
		// Entries from map are added last, so they override base params with the same key.
		val params = super.getParams().orEmpty().toMutableMap()
		params.putAll(map)
		return params
	}
}
