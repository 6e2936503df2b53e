package biz.tortanix.tmstrack.data.model

/**
 * One report of a day's track. time is "yyyy-MM-dd HH:mm:ss".
 */
data class HistoryPoint(
    val lat: Double,
    val lng: Double,
    val speed: Double,
    val bearing: Double,
    val battery: Int,
    val satellites: Int,
    val time: String
)
