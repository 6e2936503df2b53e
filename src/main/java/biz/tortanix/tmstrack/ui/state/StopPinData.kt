/*
 * Pairs a map position with start and end time strings and a duration in minutes.
 */
package biz.tortanix.tmstrack.ui.state

import com.google.android.gms.maps.model.LatLng

data class StopPinData(
    val latLng: LatLng,
    val startTime: String,
    val endTime: String,
    val durationMinutes: Long
)
