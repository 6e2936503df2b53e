/*
 * Declares the tracking server's calls for Retrofit: every path carries the access key, and each
 * method suspends until the reply arrives.
 */
package biz.tortanix.tmstrack.data.api

import biz.tortanix.tmstrack.data.model.HistoryPoint
import biz.tortanix.tmstrack.data.model.LiveLocation
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TrackingApiService {
    @GET("live/{key}")
    suspend fun getLiveLocation(@Path("key") key: String): LiveLocation

    /**
     * Sent as, for example, history/K1?date=2026-01-05.
     */
    @GET("history/{key}")
    suspend fun getHistory(@Path("key") key: String, @Query("date") date: String): List<HistoryPoint>

    @POST("wake/{key}")
    suspend fun wakeTracker(@Path("key") key: String)
}
