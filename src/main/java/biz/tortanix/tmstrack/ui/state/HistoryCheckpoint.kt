/*
 * Holds one recorded track point; its type is NORMAL unless a caller passes another kind.
 */
package biz.tortanix.tmstrack.ui.state

import com.google.android.gms.maps.model.LatLng

data class HistoryCheckpoint(
    val latLng: LatLng,
    val speed: Double,
    val bearing: Double,
    val battery: Int,
    val satellites: Int,
    val time: String,
    val accuracy: Int,
    val type: CheckpointType = CheckpointType.NORMAL
)
