/*
 * Passes each tracking call straight to the given TrackingApiService, with no caching or retry, so
 * callers get the server's replies and exceptions unchanged.
 */
package biz.tortanix.tmstrack.data.repository

import biz.tortanix.tmstrack.data.api.TrackingApiService

/**
 * Failures throw (network errors, HttpException for an unknown key); the view model catches them.
 */
class TrackingRepository(private val api: TrackingApiService) {
    suspend fun getLiveLocation(key: String) = api.getLiveLocation(key)

    suspend fun getHistory(key: String, date: String) = api.getHistory(key, date)

    suspend fun wakeTracker(key: String) = api.wakeTracker(key)
}
