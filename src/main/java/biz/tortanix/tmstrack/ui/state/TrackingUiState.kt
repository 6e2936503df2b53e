/*
 * Holds one immutable snapshot of the tracking screen: the live location, loaded history (route
 * segments, path, checkpoints, stop pins, signal-lost point, distance) and the loading, error,
 * mode, connectivity and map-type flags.
 */
package biz.tortanix.tmstrack.ui.state

import biz.tortanix.tmstrack.data.model.LiveLocation
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MapType

/**
 * Defaults give the starting state: live mode, still initializing, online, hybrid map, no key,
 * empty date and no history. Changes are made with copy().
 */
data class TrackingUiState(
    val currentKey: String? = null,
    val historyKeys: List<String> = emptyList(),
    val liveLocation: LiveLocation? = null,
    val isLiveLoading: Boolean = false,
    val liveError: String? = null,
    val selectedDate: String = "",
    val segments: List<List<LatLng>> = emptyList(),
    val trackPath: List<LatLng> = emptyList(),
    val checkpoints: List<HistoryCheckpoint> = emptyList(),
    val stopPins: List<StopPinData> = emptyList(),
    val signalLostPoint: SignalLostData? = null,
    val totalDistanceKm: Double = 0.0,
    val isLiveMode: Boolean = true,
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean  = false,
    val historyError: String? = null,
    val selectedCheckpoint: HistoryCheckpoint? = null,
    val mapType: MapType = MapType.HYBRID,
    val isInitializing: Boolean = true,
    val isOnline: Boolean = true
)
