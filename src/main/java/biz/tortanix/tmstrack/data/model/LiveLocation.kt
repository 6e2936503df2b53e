package biz.tortanix.tmstrack.data.model

/**
 * The tracker's newest report. createdAt is "yyyy-MM-dd HH:mm:ss".
 */
data class LiveLocation(
    val lat: Double,
    val lng: Double,
    val speed: Double,
    val bearing: Double,
    val battery: Int,
    val satellites: Int,
    val createdAt: String
)
