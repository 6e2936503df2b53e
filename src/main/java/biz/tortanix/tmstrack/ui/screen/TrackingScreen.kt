/*
 * Draws a vehicle-tracking screen: a Google Map that fills the screen with the driven path,
 * checkpoint dots, red pins at stationary stops and a rotated arrow at the live position, with a
 * floating header, control buttons and a bottom status card on top. TrackingScreen holds the
 * screen's own state, the autoFollow flag and a saved camera position. Three LaunchedEffects move
 * the camera: one follows the live location, one jumps to the last history point, and one stops
 * following when a gesture moves the map. All data arrives in TrackingUiState, and user actions
 * leave only through the callback parameters, such as the date string built in the picker. The
 * smaller composables are stateless and are fed from that same state, and the two private helpers
 * build the marker bitmaps.
 */
package biz.tortanix.tmstrack.ui.screen

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import biz.tortanix.tmstrack.R
import biz.tortanix.tmstrack.ui.state.HistoryCheckpoint
import biz.tortanix.tmstrack.ui.state.TrackingUiState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import java.util.Calendar
import java.util.Locale

/**
 * Root composable for the screen. Callers own all tracking data and decide what the callbacks do.
 * Only camera behaviour and the follow toggle are decided here.
 */
@Composable
fun TrackingScreen(
    uiState: TrackingUiState,
    onDateSelected: (String) -> Unit,
    onCheckpointSelected: (HistoryCheckpoint) -> Unit,
    onLogoutClick: () -> Unit,
    onToggleMapType: () -> Unit,
    onWakeClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // A fresh Calendar is read on every recomposition. It is used only when the date picker opens
    // and selectedDate does not split into exactly three dash-separated parts; in that case the
    // dialog falls back to today's year, month and day.
    val calendar = Calendar.getInstance()
    
    // สถานะตรึงกล้องติดตามรถ (Auto-follow)
    var autoFollow by remember { mutableStateOf(true) }
    
    // สร้างไอคอนลูกศรจาก Vector Drawable (Navigation Arrow)
    val navigationArrowBitmap = remember(context) {
        // The size argument 120 is used for both width and height, so the arrow is drawn into a
        // 120 by 120 pixel bitmap whatever the drawable's own proportions. Keying remember on
        // context rebuilds the bitmap only when the context changes. The result is null if the
        // drawable cannot be loaded.
        bitmapDescriptorFromVector(context, R.drawable.ic_navigation_arrow, 120)
    }
    
    // สร้างจุดกลมสีน้ำเงินสำหรับ Marker ของ checkpoint
    val blueDotBitmap = remember(context) {
        // With the value 8, the helper makes a 32 by 32 pixel bitmap holding a filled circle of
        // radius 12 pixels. The same descriptor is shared by every checkpoint marker.
        createCircleBitmapDescriptor(Color(0xFF2563EB), 8)
    }
    
    // ใช้ rememberSaveable ครอบ CameraPositionState.Saver เพื่อให้ตำแหน่งกล้องไม่รีเซ็ตเมื่อสร้างหน้าจอใหม่
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        // This initializer runs only the first time. After a recreation, the saver restores the
        // last camera instead. The starting target is the live location if one is already known;
        // otherwise it is a fixed fallback coordinate, both at zoom 15.
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(
                uiState.liveLocation?.let { LatLng(it.lat, it.lng) } ?: LatLng(13.7563, 100.5018),
                15f
            )
        }
    }
    
    // เลื่อนกล้องตามตำแหน่งรถแบบ animate เมื่อเปิด Auto-follow และอยู่ในโหมด Live
    LaunchedEffect(uiState.liveLocation?.lat, uiState.liveLocation?.lng, uiState.liveLocation?.speed, autoFollow, uiState.isLiveMode) {
        // Speed is part of the key, so a speed change alone restarts the effect and re-animates to
        // the same point. Bearing is not a key, so a bearing-only change does not move the camera.
        // When any key changes, the running coroutine is cancelled, which also cancels an
        // animation still in progress.
        if (autoFollow && uiState.isLiveMode) {
            uiState.liveLocation?.let { loc ->
                val latLng = LatLng(loc.lat, loc.lng)
                // ซูมและเอียงกล้องมากขึ้นเมื่อรถกำลังเคลื่อนที่
                val zoom = if (loc.speed > 2) 22f else 18.5f 
                // This uses the same threshold of 2 as the dashboard's moving check. At speed 3
                // the camera goes to zoom 22 with a 45 degree tilt; at speed 2 or less it uses
                // zoom 18.5 and no tilt. The camera bearing is always set to the vehicle's
                // bearing.
                val tilt = if (loc.speed > 2) 45f else 0f
                
                val cameraPosition = CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoom)
                    .bearing(loc.bearing.toFloat())
                    .tilt(tilt)
                    .build()
                // animate suspends for about 800 ms. If a newer location arrives first, the
                // restart of the effect cancels it and starts a new glide from wherever the camera
                // has reached.
                cameraPositionState.animate(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    800 // เลื่อนกล้องภายใน 0.8 วินาที
                )
            }
        }
    }

    // เมื่อเลือกดูย้อนหลัง: ซูมเข้าจุดสุดท้ายของเส้นทาง
    LaunchedEffect(uiState.selectedDate, uiState.trackPath.size) {
        // The keys are only the date and the path length, so a new path with the same number of
        // points under the same date does not re-zoom. In live mode this effect does nothing and
        // leaves the camera to the follow effect.
        if (!uiState.isLiveMode && uiState.trackPath.isNotEmpty()) {
            uiState.trackPath.lastOrNull()?.let { last ->
                cameraPositionState.animate(
                    update = CameraUpdateFactory.newLatLngZoom(last, 16f),
                    durationMs = 1000
                )
            }
        }
    }

    // ตั้งเป็นไม่ตาม (ปลดล็อกกล้อง) เมื่อมีการใช้นิ้วสัมผัสแผนที่
    LaunchedEffect(cameraPositionState.isMoving) {
        // The effect re-runs when movement starts and when it stops. Only moves started by a
        // gesture clear autoFollow, so the follow effect's own animate calls never switch
        // following off. Clearing the flag restarts the follow effect, which then skips its body.
        if (cameraPositionState.isMoving && cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
            autoFollow = false
        }
    }

    // Children are stacked in declaration order: the map at the bottom, then the header, the
    // button column, the re-follow button and the dashboard card on top.
    Box(modifier = modifier.fillMaxSize()) {
        
        // แผนที่
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = MapProperties(
                isBuildingEnabled = true,
                isMyLocationEnabled = false,
                mapType = uiState.mapType
            ),
            uiSettings = MapUiSettings(
                zoomControlsEnabled = false,
                myLocationButtonEnabled = false,
                compassEnabled = true
            )
        ) {
            // เส้นทางการเดินทาง
            if (uiState.trackPath.isNotEmpty()) {
                // The path is drawn only when it has points. It is a 10 pixel line at 80 percent
                // opacity in the same blue as the checkpoint dots.
                Polyline(
                    points = uiState.trackPath,
                    color = Color(0xFF2563EB).copy(alpha = 0.8f),
                    width = 10f
                )
            }

            // จุด checkpoint ทุกจุดบนเส้นทาง
            uiState.checkpoints.forEach { checkpoint ->
                Marker(
                    state = MarkerState(position = checkpoint.latLng),
                    title = "⏱️ ${checkpoint.time.substringAfter(" ")} น.",
                    snippet = "⚡ ${checkpoint.speed.toInt()} กม./ชม. | 🛰️ ${checkpoint.satellites} | 🔋 ${checkpoint.battery}%",
                    anchor = Offset(0.5f, 0.5f),
                    icon = blueDotBitmap,
                    // false keeps the default behaviour, so the info window still shows.
                    onClick = { onCheckpointSelected(checkpoint); false }
                )
            }
            
            // ลูกศรแสดงตำแหน่งและทิศทางของรถ
            uiState.liveLocation?.let { loc ->
                val targetPosition = LatLng(loc.lat, loc.lng)
                
                // The centre anchor and flat flag make the arrow rotate about the vehicle's point
                // and lie on the map surface as the camera tilts. zIndex 1 draws it above markers
                // left at the default z-index.
                Marker(
                    state = MarkerState(position = targetPosition),
                    anchor = Offset(0.5f, 0.5f), 
                    rotation = loc.bearing.toFloat(),
                    flat = true, 
                    icon = navigationArrowBitmap,
                    zIndex = 1f
                )
            }
            
            // One red default-style pin is added per stationary stop. Its snippet string resource
            // is filled with the duration in minutes, then the start time, then the end time.
            // Unlike checkpoints, tapping these pins does not call back to the caller.
            uiState.stopPins.forEach { stop ->
                Marker(
                    state = MarkerState(position = stop.latLng),
                    title = stringResource(R.string.stationary_point),
                    snippet = stringResource(R.string.stationary_detail, stop.durationMinutes, stop.startTime, stop.endTime),
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)
                )
            }
        }

        // Header ลอยเดี่ยว (Floating Single-row)
        FloatingHeader(
            selectedDate = uiState.selectedDate,
            deviceTitle = uiState.currentKey ?: "TMS",
            onDateClick = {
                val parts = uiState.selectedDate.split("-")
                val y = if (parts.size == 3) parts[0].toInt() else calendar.get(Calendar.YEAR)
                val m = if (parts.size == 3) parts[1].toInt() - 1 else calendar.get(Calendar.MONTH)
                val d = if (parts.size == 3) parts[2].toInt() else calendar.get(Calendar.DAY_OF_MONTH)

                DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        val newDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                        // Before opening, the dialog was seeded from selectedDate, with the month
                        // lowered by one because the dialog counts months from zero. Here the
                        // picked month is raised by one again, and the parts are zero-padded with
                        // Locale.US digits into year-month-day form. For example, month index 0
                        // and day 5 become 01 and 05. Only the resulting string leaves the screen.
                        onDateSelected(newDate)
                    },
                    y, m, d
                ).show()
            },
            onLogoutClick = onLogoutClick
        )

        // ปุ่มควบคุมด้านขวาบน
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 84.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This button and the wake button below only forward to the caller's callbacks. The
            // map type shown comes back in through uiState.mapType.
            FloatingActionButton(
                onClick = onToggleMapType,
                containerColor = Color.White,
                modifier = Modifier.size(44.dp)
            ) {
                Text(text = "🗺️", fontSize = 18.sp)
            }
            
            FloatingActionButton(
                onClick = onWakeClick,
                containerColor = Color(0xFF2563EB),
                contentColor = Color.White,
                modifier = Modifier.size(44.dp)
            ) {
                Text(text = "⚡", fontSize = 18.sp)
            }
        }
        
        // ปุ่มเปิดการติดตามกล้องอีกครั้ง วางไว้เหนือ DashboardCard ด้านล่าง
        FloatingActionButton(
            onClick = { autoFollow = true },
            containerColor = if (autoFollow) Color(0xFF0F172A) else Color.White,
            contentColor = if (autoFollow) Color.White else Color(0xFF0F172A),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 300.dp)
        ) {
            // The surrounding button only sets autoFollow back to true. That restarts the follow
            // effect, so in live mode the camera snaps back to the vehicle. Its colours invert
            // while following is on, and the 300 dp bottom padding keeps it above the dashboard
            // card.
            Text(text = "🎯", fontSize = 18.sp)
        }


        // การ์ดข้อมูลสถานะ ชิดขอบล่าง
        DashboardCard(
            uiState = uiState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}


/**
 * Stateless header row. The date area takes all remaining width and opens the picker when tapped.
 * The badge always prefixes TMS- to deviceTitle; because the caller falls back to TMS when there
 * is no key, a missing key shows as TMS-TMS.
 */
@Composable
fun FloatingHeader(
    selectedDate: String,
    deviceTitle: String,
    onDateClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp)
            .height(56.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. เลือกวันที่ (คลิกแล้วเปิดปฏิทิน)
            Row(
                modifier = Modifier.weight(1f).clickable { onDateClick() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "📅", fontSize = 18.sp)
                Text(
                    text = selectedDate,
                    color = Color(0xFF0F172A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // 2. เบอร์รถ (Device Badge) & ปุ่มออกจากระบบ
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Device Badge
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0F172A)
                ) {
                    Text(
                        text = "TMS-$deviceTitle",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // ปุ่มคำสั่งออกจากระบบ
                IconButton(onClick = onLogoutClick, modifier = Modifier.size(32.dp)) {
                    Text(text = "🚪", fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Reads everything from liveLocation, with defaults when it is null: speed 0, battery 0,
 * satellites 0, bearing 0 (shown as north), and a dash for the update time. It uses the same
 * speed-above-2 moving threshold as the camera.
 */
@Composable
fun DashboardCard(
    uiState: TrackingUiState,
    modifier: Modifier = Modifier
) {
    val loc = uiState.liveLocation
    val speed = loc?.speed ?: 0.0
    val isActuallyMoving = speed > 2.0
    val isLiveMode = uiState.isLiveMode
    

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .shadow(20.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 24.dp)
        ) {
            // --- Drag Handle ตรงกลางด้านบน ---
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(40.dp)
                    .height(4.dp)
                    .background(Color(0xFFE2E8F0), RoundedCornerShape(2.dp))
            )
            
            Spacer(modifier = Modifier.height(15.dp))
            
            // --- แถวสถานะ (สถานะ GPS Pulse | เวลาอัปเดต) ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StatusDot(isLiveMode)
                    
                    // There are three cases. Live and moving shows moving, live and not moving
                    // shows stationary, and any non-live state shows history. The label is green
                    // only in the first case.
                    val statusText = if (isLiveMode) {
                        if (isActuallyMoving) stringResource(R.string.moving) else stringResource(R.string.stationary)
                    } else stringResource(R.string.history)
                    
                    Text(
                        text = statusText,
                        color = if (isLiveMode && isActuallyMoving) Color(0xFF10B981) else Color(0xFF0F172A),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                
                // Only the text after the first space of createdAt is kept, normally the time
                // portion. If there is no space, substringAfter returns the whole string.
                Text(
                    text = stringResource(R.string.updated_at, loc?.createdAt?.substringAfter(" ") ?: "-"),
                    color = Color(0xFF64748B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // In history mode the speed tile always shows 0. In live mode "%.0f" rounds, so
                // 2.4 shows 2 with the stationary label, while 2.6 shows 3 with the moving label.
                StatCard(
                    value = if (isLiveMode) String.format(Locale.US, "%.0f", speed) else "0",
                    label = stringResource(R.string.km_h),
                    valueColor = Color(0xFF2563EB),
                    modifier = Modifier.weight(1f)
                )
                
                // The distance is shown with one decimal whatever the mode, for example 12.34
                // shows as 12.3.
                StatCard(
                    value = String.format(Locale.US, "%.1f", uiState.totalDistanceKm),
                    label = stringResource(R.string.distance_today),
                    valueColor = Color(0xFF0F172A),
                    modifier = Modifier.weight(1f)
                )
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = Color(0xFFF1F5F9))
            Spacer(modifier = Modifier.height(12.dp))


            // --- แถบสถานะเล็กๆ: แบตเตอรี่ ดาวเทียม และเข็มทิศ ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 1. Battery
                Text(
                    text = stringResource(R.string.battery, loc?.battery ?: 0),
                    color = Color(0xFF10B981),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // 2. Satellites
                Text(
                    text = stringResource(R.string.satellites, loc?.satellites ?: 0),
                    color = Color(0xFF0F172A),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 3. Compass
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F172A),
                shape = RoundedCornerShape(12.dp)
            ) {
                // With no location, the bearing defaults to 0.0, so the compass reads north at 0
                // degrees.
                Text(
                    text = "🧭 ${getCompassDirection(loc?.bearing ?: 0.0)}",
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The dot is always filled green. Only in live mode does it get a ring whose alpha moves linearly
 * from 1 to 0.5 over 500 ms and back, a one-second cycle. The transition keeps running when not
 * live, but no ring is drawn then.
 */
@Composable
fun StatusDot(isLive: Boolean) {
    // Animation แบบ Pulse สำหรับขอบของจุดสถานะ
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )

    Box(
        modifier = Modifier
            .size(10.dp)
            .background(Color(0xFF10B981), CircleShape)
            .then(
                if (isLive) {
                    Modifier.border(1.dp, Color(0xFF10B981).copy(alpha = alpha), CircleShape)
                } else Modifier
            )
    )
}

/**
 * Shows a large value above a small grey label. The caller supplies the value already formatted
 * and a width modifier, here weight 1 so the two cards split the row evenly.
 */
@Composable
fun StatCard(
    value: String,
    label: String,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    val backgroundColor = Color(0xFFF8FAFC) 
    
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp), 
        color = backgroundColor,
        border = BorderStroke(1.dp, Color(0xFFF1F5F9))
    ) {
        Column(
            modifier = Modifier.padding(12.dp), 
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                color = valueColor,
                fontSize = 32.sp, 
                fontWeight = FontWeight.Black, 
                lineHeight = 1.1.sp 
            )
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFF64748B),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Marked composable only because it reads string resources. The directions are ordered clockwise
 * from north in 45 degree sectors, so array index times 45 is each sector's centre.
 */
@Composable
fun getCompassDirection(bearing: Double): String {
    val directions = arrayOf(
        stringResource(R.string.north),
        stringResource(R.string.north_east),
        stringResource(R.string.east),
        stringResource(R.string.south_east),
        stringResource(R.string.south),
        stringResource(R.string.south_west),
        stringResource(R.string.west),
        stringResource(R.string.north_west)
    )
    // Wraps any bearing into 0 up to 360. For example, -30 gives -30 % 360 = -30, plus 360 is 330,
    // and % 360 keeps 330.
    val normalized = (bearing % 360 + 360) % 360
    // 330 / 45 = 7.33 rounds to 7, which is north-west. 350 / 45 = 7.78 rounds to 8, and % 8 wraps
    // it to 0, which is north. Without the wrap, bearings from 337.5 up would index past the
    // array.
    val index = Math.round(normalized / 45).toInt() % 8
    // The degree figure is rounded separately from the sector, so 359.6 shows as north (360°).
    return "${directions[index]} (${Math.round(normalized)}°)"
}

/**
 * แปลง Vector Drawable ให้เป็น BitmapDescriptor สำหรับ Marker ของ Google Maps
 */
private fun bitmapDescriptorFromVector(
    context: Context,
    @DrawableRes vectorResId: Int,
    sizePx: Int? = null
): BitmapDescriptor? {
    // Returns null instead of throwing when the resource cannot be loaded as a drawable.
    val drawable: Drawable = ContextCompat.getDrawable(context, vectorResId) ?: return null
    val width = sizePx ?: drawable.intrinsicWidth
    // When a size is given, both sides take it, so a non-square drawable is stretched to a square;
    // otherwise the drawable's intrinsic size is used.
    val height = sizePx ?: drawable.intrinsicHeight
    // Drawables render only inside their bounds, so these must be set to the bitmap's size before
    // draw.
    drawable.setBounds(0, 0, width, height)

    // ARGB_8888 keeps an alpha channel, so the area around the shape stays transparent on the map.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.draw(canvas)

    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * สร้างไอคอนจุดวงกลมทึบตามสีที่กำหนด
 */
private fun createCircleBitmapDescriptor(colorCode: Color, radiusDp: Int): BitmapDescriptor {
    // coerceAtLeast(1) keeps the size positive for zero or negative input. The bitmap side is then
    // double that, so 8 gives size 16 and a 32 pixel bitmap.
    val size = (radiusDp * 2).coerceAtLeast(1)
    val bitmapSize = size * 2
    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val paint = android.graphics.Paint().apply {
        // Compose Color channels are floats from 0 to 1, and Paint needs ints from 0 to 255. Each
        // channel is therefore scaled by 255 and truncated, so an opaque colour gets alpha 255.
        color = android.graphics.Color.argb(
            (colorCode.alpha * 255).toInt(),
            (colorCode.red * 255).toInt(),
            (colorCode.green * 255).toInt(),
            (colorCode.blue * 255).toInt()
        )
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
    }
    // The circle is centred in the bitmap with radius 1.5 times the input. For 8 that is radius 12
    // centred at 16, leaving a 4 pixel transparent margin that the marker's centre anchor keeps
    // centred on the point.
    canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, radiusDp * 1.5f, paint)
    
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}
