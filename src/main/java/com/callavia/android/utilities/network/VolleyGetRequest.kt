package com.callavia.android.utilities.network

import android.net.Uri
import kotlin.coroutines.resumeWithException

/**
 * Errors resume cont with the Volley error, or with the parse error; the response body goes only to
 * listener, as it is for a String type and parsed by Gson into any other type.
 */
class VolleyGetRequest<T>(uri: Uri, type: java.lang.reflect.Type, cont: kotlin.coroutines.Continuation<T>, listener: com.android.volley.Response.Listener<T>) :
	com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
		uri.toString(),
		com.android.volley.Response.Listener<String> { body ->
			@Suppress("UNCHECKED_CAST")
			runCatching { if (type == String::class.java) body as T else com.google.gson.Gson().fromJson<T>(body, type) }
				.fold(listener::onResponse, cont::resumeWithException)
		},
		com.android.volley.Response.ErrorListener { error -> cont.resumeWithException(error) }
	) {
	companion object {
		/** Takes the listener's type as the type that the body is parsed into. */
		inline operator fun <reified T> invoke(uri: Uri, cont: kotlin.coroutines.Continuation<T>, listener: com.android.volley.Response.Listener<T>) =
			VolleyGetRequest(uri, object : com.google.gson.reflect.TypeToken<T>() {}.type, cont, listener)
	}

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
