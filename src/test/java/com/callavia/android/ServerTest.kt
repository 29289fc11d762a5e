/*
 * Base for the server tests. Robolectric runs each test under the NewsApplication from the
 * manifest, and @Before clears NewsServer.down and starts the server, which start skips when it is
 * already running. Test code runs on the main thread, where Volley and loopj post their answers,
 * so nothing arrives until the looper is idled. waitFor idles it in a loop, and call and answer
 * wrap waitFor for suspend functions and loopj handlers.
 */
package com.callavia.android

import android.os.Looper
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import newsserver.NewsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Runs under the Application that the manifest names, against the news server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val app get() = RuntimeEnvironment.getApplication() as NewsApplication

    @Before
    fun startServer() {
        NewsServer.down = null
        NewsServer.start()
    }

    /** Idles the main looper, where Volley and loopj deliver, until done or about ten seconds. */
    fun waitFor(done: () -> Boolean) {
        // Checks before each idle, so a result that is already there returns at once.
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        fail("no answer")
    }

    /** Starts a suspend call on the main thread and waits for its result. */
    fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        // Runs the block on this thread up to its first suspension; the completion stores the
        // Result, whether a value or an exception.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** What a loopj call answered: the JSON body on success, the status and error on failure. */
    class Answer : JsonHttpResponseHandler() {
        var body: Any? = null
        var status = 0
        var error: Throwable? = null
        /**
         * A success with a null body and no error never counts as done, so waitFor fails on it.
         */
        val done get() = body != null || error != null

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
            status = statusCode; body = response
        }

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
            status = statusCode; body = response
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
            status = statusCode; error = throwable
        }
    }

    fun answer(request: (Answer) -> Unit): Answer = Answer().also { request(it); waitFor { it.done } }

    /**
     * A JSON array body fails the cast, and a failure leaves body null, which the cast also
     * rejects.
     */
    fun json(request: (Answer) -> Unit) = answer(request).body as JSONObject
}
