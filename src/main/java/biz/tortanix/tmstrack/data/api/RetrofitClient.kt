/*
 * Holds one Retrofit service for the tracking server, built on first use, with Gson turning JSON
 * replies into the model classes.
 */
package biz.tortanix.tmstrack.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The tracking server's address is a setting: the system property tmstrack.server, by default
     * the stub server on this machine (stubs/tracking_server.py).
     */
    private val baseUrl = System.getProperty("tmstrack.server", "http://127.0.0.1:8080/")

    /**
     * baseUrl is read when this object first loads, so tmstrack.server must be set before then.
     */
    val trackingApiService: TrackingApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TrackingApiService::class.java)
    }
}
