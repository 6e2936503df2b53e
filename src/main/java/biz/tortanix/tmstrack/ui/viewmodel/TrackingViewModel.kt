/*
 * Holds the state of a vehicle-tracking map screen and fills it from a stored key, a remote
 * tracking service and the device clock. On creation it reads the current key once and then keeps
 * watching it. A key with today's date selected starts a loop that fetches the live location every
 * 10 seconds and refreshes that day's history. A key with another date loads that day's history
 * once, and a null key stops the loop. Raw history points pass through processHistoryPoints, which
 * turns them into path segments, checkpoints, stop pins and a distance total, and every result is
 * written into one MutableStateFlow that the UI observes.
 */
package biz.tortanix.tmstrack.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import biz.tortanix.tmstrack.data.api.RetrofitClient
import biz.tortanix.tmstrack.data.model.HistoryPoint
import biz.tortanix.tmstrack.data.repository.TrackingRepository
import biz.tortanix.tmstrack.data.storage.DataStoreManager
import biz.tortanix.tmstrack.ui.state.HistoryCheckpoint
import biz.tortanix.tmstrack.ui.state.StopPinData
import biz.tortanix.tmstrack.ui.state.TrackingUiState
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MapType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class TrackingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built on first use from the shared Retrofit service, so nothing network-related is created
     * until a key needs data.
     */
    private val repository by lazy { TrackingRepository(RetrofitClient.trackingApiService) }
    private val dataStoreManager by lazy { DataStoreManager(application) }

    /**
     * The single source of screen state; every method changes it through update { copy(...) }, so
     * fields it doesn't name are kept.
     */
    private val _uiState = MutableStateFlow(TrackingUiState())
    val uiState: StateFlow<TrackingUiState> = _uiState.asStateFlow()

    /**
     * At most one polling loop and one history request are tracked, so a new start can cancel the
     * old one.
     */
    private var livePollingJob: Job? = null
    private var historyJob: Job? = null

    /**
     * Dates are handled as strings in this pattern, so "is today" is decided by comparing
     * selectedDate with today's formatted string.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * History point times must match this pattern to parse; getTimeDifference treats anything else
     * as no gap.
     */
    private val fullSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    companion object {
        // 15 minutes is 900,000 ms; a longer gap between consecutive points starts a new path
        // segment.
        private const val HISTORY_GAP_THRESHOLD_MS = 15 * 60 * 1000L
        private const val LIVE_POLLING_INTERVAL_MS = 10000L
        // Speeds below this count as stationary for stop pins, and speeds at or above it count as
        // moving for checkpoints.
        private const val MOVING_SPEED_THRESHOLD = 1.0
        // 2 minutes is 120,000 ms, the shortest stationary run that becomes a stop pin.
        private const val STATIONARY_MINUTES_THRESHOLD = 2
    }

    /**
     * The online flag is measured once here and is not refreshed later.
     */
    init {
        val todayStr = sdf.format(Date())
        val hasInternet = checkInternet(application)
        _uiState.update { it.copy(selectedDate = todayStr, isLiveMode = true, isOnline = hasInternet) }

        viewModelScope.launch {
            // first() suspends until the store yields a key, so isInitializing stays true until
            // then.
            val initialKey = dataStoreManager.currentKeyFlow.first()
            _uiState.update { it.copy(currentKey = initialKey, isInitializing = false) }

            launch {
                // Each emitted key decides the mode again, using the date selected at that moment.
                dataStoreManager.currentKeyFlow.collect { key ->
                    _uiState.update { it.copy(currentKey = key) }
                    if (key != null) {
                        if (_uiState.value.selectedDate == sdf.format(Date())) {
                            startLivePolling(key)
                        } else {
                            loadHistory(key, _uiState.value.selectedDate)
                        }
                    } else {
                        stopLivePolling()
                    }
                }
            }

            launch {
                // Stored history keys are mirrored into the state as they change.
                dataStoreManager.historyKeysFlow.collect { historyKeys ->
                    _uiState.update { it.copy(historyKeys = historyKeys) }
                }
            }
        }
    }

    /**
     * Returns false when there is no active network or no capabilities; otherwise true only for
     * Wi-Fi, cellular or Ethernet transport.
     */
    private fun checkInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * A blank key is ignored with no message. When offline, an error message is shown and nothing
     * is saved. A saved key reaches the state only through the currentKeyFlow collector, which
     * then starts polling or loads history.
     */
    fun loginWithKey(key: String) {
        if (key.isNotBlank()) {
            val hasInternet = checkInternet(getApplication())
            if (!hasInternet) {
                _uiState.update { it.copy(liveError = "กรุณาตรวจสอบการเชื่อมต่ออินเทอร์เน็ต") }
                return
            }

            viewModelScope.launch {
                dataStoreManager.saveKey(key.trim())
            }
        }
    }

    /**
     * Replaces the whole state with a fresh TrackingUiState, so only historyKeys from the old
     * state survive, and the date is reset to today in live mode.
     */
    fun logout() {
        viewModelScope.launch {
            dataStoreManager.clearCurrentKey()
            stopLivePolling()
            _uiState.update {
                TrackingUiState(
                    historyKeys = it.historyKeys,
                    selectedDate = sdf.format(Date()),
                    isLiveMode = true,
                    isInitializing = false
                )
            }
        }
    }

    /**
     * The date is stored before the key check, so a choice made with no key is kept. Choosing
     * today restarts polling, which also cancels any history job; any other date stops polling and
     * loads that day once.
     */
    fun updateSelectedDate(dateStr: String) {
        val todayStr = sdf.format(Date())
        val isToday = dateStr == todayStr
        _uiState.update { it.copy(selectedDate = dateStr, isLiveMode = isToday) }

        val key = _uiState.value.currentKey ?: return

        if (isToday) {
            startLivePolling(key)
        } else {
            stopLivePolling()
            loadHistory(key, dateStr)
        }
    }

    fun selectCheckpoint(checkpoint: HistoryCheckpoint?) {
        _uiState.update { it.copy(selectedCheckpoint = checkpoint) }
    }

    /**
     * Any map type other than HYBRID switches to HYBRID.
     */
    fun toggleMapType() {
        _uiState.update {
            it.copy(mapType = if (it.mapType == MapType.HYBRID) MapType.NORMAL else MapType.HYBRID)
        }
    }

    /**
     * Returns silently when there is no key or no usable network, and any failure from the wake
     * request is discarded.
     */
    fun wakeDevice() {
        val key = _uiState.value.currentKey ?: return
        val hasInternet = checkInternet(getApplication())
        if (!hasInternet) return

        viewModelScope.launch {
            try {
                repository.wakeTracker(key)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private fun startLivePolling(key: String) {
        // Cancelling first keeps at most one polling loop running, and no earlier day's history
        // answers after it.
        historyJob?.cancel()
        livePollingJob?.cancel()
        // The loop runs until the job is cancelled; delay is where cancellation takes effect
        // between requests.
        livePollingJob = viewModelScope.launch {
            while (true) {
                try {
                    val liveLocation = repository.getLiveLocation(key)
                    _uiState.update { it.copy(liveLocation = liveLocation, liveError = null) }
                    // History for the selected date is refreshed on every tick. Its failures are
                    // ignored, while a live-location failure is shown as liveError.
                    loadHistorySync(key, _uiState.value.selectedDate)
                } catch (e: Exception) {
                    // A live-location failure also skips that tick's history refresh, and the loop
                    // keeps going.
                    _uiState.update { it.copy(liveError = e.localizedMessage) }
                }
                // The pause comes after each attempt, so ticks are 10 seconds plus the request
                // time apart.
                delay(LIVE_POLLING_INTERVAL_MS)
            }
        }
    }

    private fun stopLivePolling() {
        livePollingJob?.cancel()
        livePollingJob = null
    }

    /**
     * Runs inside the polling coroutine and leaves the loading flags and historyError untouched,
     * so background refreshes don't flash a spinner.
     */
    private suspend fun loadHistorySync(key: String, date: String) {
        try {
            val historyPoints = repository.getHistory(key, date)
            processHistoryPoints(historyPoints)
        } catch (e: Exception) {
            // Ignore in background sync
        }
    }

    fun loadHistory(key: String, date: String) {
        // A request for a date no longer selected is cancelled, so its late answer can't replace this one.
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            // On failure, the previous segments, checkpoints and pins stay on screen; only the
            // flags and historyError change.
            _uiState.update { it.copy(isHistoryLoading = true, isLoading = true, historyError = null) }
            try {
                val historyPoints = repository.getHistory(key, date)
                processHistoryPoints(historyPoints)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isHistoryLoading = false,
                        isLoading = false,
                        historyError = e.localizedMessage ?: "Failed to load history"
                    )
                }
            }
        }
    }

    /**
     * Builds the map data for one day: path segments split at gaps, checkpoints, stop pins and
     * total distance. An empty list clears all of it and resets selectedCheckpoint; a non-empty list
     * leaves selectedCheckpoint alone.
     */
    private fun processHistoryPoints(historyPoints: List<HistoryPoint>) {
        if (historyPoints.isEmpty()) {
            _uiState.update {
                it.copy(
                    segments = emptyList(),
                    trackPath = emptyList(),
                    checkpoints = emptyList(),
                    stopPins = emptyList(),
                    selectedCheckpoint = null,
                    totalDistanceKm = 0.0,
                    isHistoryLoading = false,
                    isLoading = false
                )
            }
            return
        }

        // Times are strings; in the fixed-width "yyyy-MM-dd HH:mm:ss" form, string order matches
        // time order.
        val sorted = historyPoints.sortedBy { it.time }
        val segments = mutableListOf<List<LatLng>>()
        val checkpoints = mutableListOf<HistoryCheckpoint>()
        val stopPins = mutableListOf<StopPinData>()
        var totalDistKm = 0.0

        if (sorted.isNotEmpty()) {
            var currentSegment = mutableListOf<LatLng>()
            // The first point opens the first segment and is always the first checkpoint.
            currentSegment.add(LatLng(sorted[0].lat, sorted[0].lng))

            checkpoints.add(
                HistoryCheckpoint(
                    latLng = LatLng(sorted[0].lat, sorted[0].lng),
                    speed = sorted[0].speed,
                    bearing = sorted[0].bearing,
                    battery = sorted[0].battery,
                    satellites = sorted[0].satellites,
                    time = sorted[0].time,
                    accuracy = 0
                )
            )

            // Holds the most recent checkpoint, so moving checkpoints can be spaced by distance
            // from it.
            var lastCp = sorted[0]

            for (i in 1 until sorted.size) {
                val prev = sorted[i - 1]
                val curr = sorted[i]

                val timeDiff = getTimeDifference(prev.time, curr.time)
                // Example: points at 10:00:00 and 10:20:00 are 1,200,000 ms apart, which is more
                // than 900,000, so a new segment starts at the second point. The jump is not added
                // to the distance, and that point becomes a checkpoint. Unparseable times give a
                // difference of 0 and never split.
                if (timeDiff > HISTORY_GAP_THRESHOLD_MS) {
                    segments.add(currentSegment)
                    currentSegment = mutableListOf()

                    checkpoints.add(
                        HistoryCheckpoint(
                            latLng = LatLng(curr.lat, curr.lng),
                            speed = curr.speed,
                            bearing = curr.bearing,
                            battery = curr.battery,
                            satellites = curr.satellites,
                            time = curr.time,
                            accuracy = 0
                        )
                    )
                    lastCp = curr
                } else {
                    totalDistKm += calculateDistance(prev.lat, prev.lng, curr.lat, curr.lng)

                    // Converted from km to metres. A moving point adds a checkpoint only when it
                    // is more than 150 m from the last one, so a point 0.12 km (120 m) away adds
                    // none.
                    val distFromLastCp = calculateDistance(lastCp.lat, lastCp.lng, curr.lat, curr.lng) * 1000
                    if (curr.speed >= MOVING_SPEED_THRESHOLD && distFromLastCp > 150) {
                        checkpoints.add(
                            HistoryCheckpoint(
                                latLng = LatLng(curr.lat, curr.lng),
                                speed = curr.speed,
                                bearing = curr.bearing,
                                battery = curr.battery,
                                satellites = curr.satellites,
                                time = curr.time,
                                accuracy = 0
                            )
                        )
                        lastCp = curr
                    }
                }
                // The current point is appended after any split, so a new segment begins with the
                // point that ended the gap.
                currentSegment.add(LatLng(curr.lat, curr.lng))
            }

            if (currentSegment.isNotEmpty()) {
                segments.add(currentSegment)
            }

            val lastPoint = sorted.last()
            // The day's last point is added unless the last checkpoint already has the same time
            // string.
            if (checkpoints.lastOrNull()?.time != lastPoint.time) {
                checkpoints.add(
                    HistoryCheckpoint(
                        latLng = LatLng(lastPoint.lat, lastPoint.lng),
                        speed = lastPoint.speed,
                        bearing = lastPoint.bearing,
                        battery = lastPoint.battery,
                        satellites = lastPoint.satellites,
                        time = lastPoint.time,
                        accuracy = 0
                    )
                )
            }
        }

        // A stop is a run of consecutive points below the speed threshold, measured from the run's
        // first point to its last.
        var stationaryStart: HistoryPoint? = null
        var stationaryEnd: HistoryPoint? = null

        for (p in sorted) {
            if (p.speed < MOVING_SPEED_THRESHOLD) {
                if (stationaryStart == null) {
                    stationaryStart = p
                }
                stationaryEnd = p
            } else {
                if (stationaryStart != null && stationaryEnd != null) {
                    val duration = getTimeDifference(stationaryStart.time, stationaryEnd.time)
                    // Example: a run from 10:00:00 to 10:03:30 lasts 210,000 ms, which is at least
                    // 120,000, so a pin is made at the run's first position with times "10:00" and
                    // "10:03" and a duration of 3 minutes after integer division.
                    if (duration >= STATIONARY_MINUTES_THRESHOLD * 60 * 1000L) {
                        stopPins.add(
                            StopPinData(
                                latLng = LatLng(stationaryStart.lat, stationaryStart.lng),
                                startTime = stationaryStart.time.substringAfter(" ").substring(0, 5),
                                endTime = stationaryEnd.time.substringAfter(" ").substring(0, 5),
                                durationMinutes = duration / (1000 * 60)
                            )
                        )
                    }
                }
                stationaryStart = null
                stationaryEnd = null
            }
        }

        // A stationary run still open at the day's last point is not closed by a moving point, so
        // it is checked here.
        if (stationaryStart != null && stationaryEnd != null) {
            val duration = getTimeDifference(stationaryStart.time, stationaryEnd.time)
            if (duration >= STATIONARY_MINUTES_THRESHOLD * 60 * 1000L) {
                stopPins.add(
                    StopPinData(
                        latLng = LatLng(stationaryStart.lat, stationaryStart.lng),
                        startTime = stationaryStart.time.substringAfter(" ").substring(0, 5),
                        endTime = stationaryEnd.time.substringAfter(" ").substring(0, 5),
                        durationMinutes = duration / (1000 * 60)
                    )
                )
            }
        }

        // Unlike segments, this path is unbroken and includes the jumps across gaps.
        val fullPathCoords = sorted.map { LatLng(it.lat, it.lng) }

        _uiState.update {
            it.copy(
                segments = segments,
                trackPath = fullPathCoords,
                checkpoints = checkpoints,
                stopPins = stopPins,
                totalDistanceKm = totalDistKm,
                isHistoryLoading = false,
                isLoading = false
            )
        }
    }

    /**
     * Returns end minus start in milliseconds, which is negative if end is earlier. It returns 0
     * when either string fails to parse.
     */
    private fun getTimeDifference(start: String, end: String): Long {
        return try {
            val d1 = fullSdf.parse(start)
            val d2 = fullSdf.parse(end)
            if (d1 != null && d2 != null) {
                d2.time - d1.time
            } else {
                0L
            }
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Great-circle (haversine) distance on a sphere with a radius of 6371 km, in km; 0.001 degrees
     * of latitude gives about 0.111 km.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return 6371 * c
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop when the screen's ViewModel is discarded; viewModelScope cancels
        // its other children as well.
        stopLivePolling()
    }
}
