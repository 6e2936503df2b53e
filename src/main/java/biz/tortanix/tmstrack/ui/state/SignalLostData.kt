/*
 * Pairs a map position with a time string and a duration in minutes.
 */
package biz.tortanix.tmstrack.ui.state

import com.google.android.gms.maps.model.LatLng

data class SignalLostData(
    val latLng: LatLng,
    val lastTime: String,
    val durationMinutes: Long
)
