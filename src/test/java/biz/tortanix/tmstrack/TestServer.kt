/*
 * Runs one MockWebServer for the whole test run and points the app at it through tmstrack.server.
 * Tests fill bodies and delays keyed by path plus query, and read requests. Concurrent collections
 * are used because the server's threads touch these while the test thread does too.
 */
package biz.tortanix.tmstrack

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One MockWebServer for the whole run, set as RetrofitClient's base URL before the app first uses
 * it. It answers each path with the body a test put in [bodies], else 404, after the milliseconds
 * in [delays], and records the requests.
 */
object TestServer {
    val bodies = ConcurrentHashMap<String, String>()
    val delays = ConcurrentHashMap<String, Long>()
    val requests = CopyOnWriteArrayList<String>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add("${request.method} ${request.path}")
                // Lookup is by the exact path string, query included, and anything missing gets a
                // 404.
                val response = bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                return response.setHeadersDelay(delays[request.path] ?: 0, TimeUnit.MILLISECONDS)
            }
        }
        start()
        // RetrofitClient reads this when it first loads, so TestServer must be touched first, as
        // each test's reset does.
        System.setProperty("tmstrack.server", url("/").toString())
    }

    fun reset() {
        bodies.clear()
        delays.clear()
        requests.clear()
    }

    /**
     * One JSON object fits both models: time serves HistoryPoint and createdAt serves
     * LiveLocation, and Gson ignores the field a model lacks.
     */
    fun report(time: String, lat: Double, speed: Double, bearing: Double = 0.0, battery: Int = 80, satellites: Int = 8) =
        """{"lat":$lat,"lng":100.5,"speed":$speed,"bearing":$bearing,"battery":$battery,"satellites":$satellites,"time":"$time","createdAt":"$time"}"""
}
