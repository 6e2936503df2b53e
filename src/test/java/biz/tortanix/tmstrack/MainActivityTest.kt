/*
 * Runs the app end to end through ActivityScenario, with TestServer answering the API and
 * Robolectric's main looper stepped by hand. Each test starts from an empty TestServer and a
 * cleared DataStore. It saves a key first when it should start logged in, then waits on screen
 * text or on the view model's state. Polling every ten seconds is driven by idling the looper for
 * ten simulated seconds, while real sleeps give OkHttp's threads time to reach the server.
 */
package biz.tortanix.tmstrack

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import biz.tortanix.tmstrack.TestServer.report
import biz.tortanix.tmstrack.data.storage.DataStoreManager
import biz.tortanix.tmstrack.data.storage.dataStore
import biz.tortanix.tmstrack.ui.viewmodel.TrackingViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MapType
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The jobs, run through MainActivity as the launcher starts it, against [TestServer]. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dataStoreManager = DataStoreManager(app)
    /**
     * Matches the app's date chip and history query, yyyy-MM-dd in the default locale, for example
     * 2026-01-05.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun reset() {
        // TestServer is shared by the whole run, so the bodies, delays and requests of one test
        // would otherwise leak into the next.
        TestServer.reset()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun close() {
        // scenario is set only by launch, so a test that never launched has nothing to close.
        if (::scenario.isInitialized) scenario.close()
    }

    private fun launch(key: String? = null) {
        // Saving the key before launch makes the activity start as it would after a restart that
        // follows a login.
        if (key != null) runBlocking { dataStoreManager.saveKey(key) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun viewModel(): TrackingViewModel {
        lateinit var viewModel: TrackingViewModel
        // ViewModelProvider on the activity returns the instance the screen uses, so the state
        // read here is the screen's own.
        scenario.onActivity { viewModel = ViewModelProvider(it)[TrackingViewModel::class.java] }
        return viewModel
    }

    /** Runs the main looper while OkHttp's threads answer. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5000) {
        // Each check idles the looper first, so replies posted back to the main thread are applied
        // before condition reads the state. The wait gives up after 5 s.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Counts only live-location polls; history and wake requests are left out.
     */
    private fun liveRequests() = TestServer.requests.count { it.startsWith("GET /live/") }

    private fun idle10s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /**
     * Takes the count, lets one polling interval of ten simulated seconds pass, and expects no new
     * live request.
     */
    private fun assertPollingStopped() {
        val polled = liveRequests()
        idle10s()
        Thread.sleep(500) // time for a request that the tick would have sent to reach the server
        assertEquals(polled, liveRequests())
    }

    @Test
    fun startShowsLoginWithoutKeyAndTrackingWithSavedKeyAfterRestart() {
        // Without a saved key the login title appears. After a close, relaunching with K1 saved
        // goes straight to tracking, titled TMS-K1.
        launch()
        waitFor(app.getString(R.string.enter_key_title))
        scenario.close()

        launch("K1")
        waitFor("TMS-K1")
    }

    @Test
    fun loginSavesTrimmedKeyAndIgnoresBlank() {
        launch()
        // With the field empty, pressing login must leave no current key.
        click(app.getString(R.string.login_button))
        compose.waitForIdle()
        assertNull(viewModel().uiState.value.currentKey)

        // The surrounding spaces are trimmed, so K7 is both the title suffix and the stored key.
        compose.onNode(hasSetTextAction()).performTextInput("  K7 ")
        click(app.getString(R.string.login_button))
        waitFor("TMS-K7")
        assertEquals("K7", runBlocking { dataStoreManager.currentKeyFlow.first() })
    }

    @Test
    fun recentKeyLogsInWithOneTap() {
        // Two logins followed by a logout leave B2 and A1 as recent keys with no current key, so
        // launch opens the login screen.
        runBlocking {
            dataStoreManager.saveKey("A1")
            dataStoreManager.saveKey("B2")
            dataStoreManager.clearCurrentKey()
        }
        launch()
        waitFor(app.getString(R.string.recent_keys))
        assertEquals(listOf("B2", "A1"), viewModel().uiState.value.historyKeys)
        click("A1")
        waitFor("TMS-A1")
    }

    @Test
    fun liveViewShowsNewestReportAndRefreshesEveryTenSeconds() {
        // A bearing of 90 shows as east and 45.6 rounds to 46. The two history points lie 0.01° of
        // latitude apart, which gives the 1.1 km distance.
        TestServer.bodies["/live/K1"] = report("$today 10:01:00", 13.71, 45.6, bearing = 90.0, battery = 87, satellites = 9)
        TestServer.bodies["/history/K1?date=$today"] =
            "[${report("$today 10:00:00", 13.70, 40.0)},${report("$today 10:01:00", 13.71, 45.6)}]"
        launch("K1")

        // updated_at shows only the time part of createdAt.
        waitFor(app.getString(R.string.updated_at, "10:01:00"))
        waitFor("1.1")
        for (text in listOf("46", app.getString(R.string.moving), app.getString(R.string.battery, 87),
            app.getString(R.string.satellites, 9), "🧭 ${app.getString(R.string.east)} (90°)")) {
            compose.onNodeWithText(text).assertExists()
        }

        // The next report has speed 0. Ten simulated seconds later the next poll brings 10:01:10
        // and the stationary label.
        TestServer.bodies["/live/K1"] = report("$today 10:01:10", 13.71, 0.0)
        idle10s()
        waitFor(app.getString(R.string.updated_at, "10:01:10"))
        compose.onNodeWithText(app.getString(R.string.stationary)).assertExists()
    }

    @Test
    fun anotherDayShowsSplitTrackStopsAndDistanceAndStopsPolling() {
        // Served newest first: the view model sorts by time. A 55 min gap splits the day; two runs
        // of speed < 1 last 3 and 5 min (the second still open at the end of the day).
        TestServer.bodies["/history/K1?date=2026-01-05"] = listOf(
            report("2026-01-05 09:05:00", 13.80, 0.0), report("2026-01-05 09:00:00", 13.80, 0.0),
            report("2026-01-05 08:05:00", 13.72, 30.0), report("2026-01-05 08:04:00", 13.71, 30.0),
            report("2026-01-05 08:03:00", 13.70, 0.0), report("2026-01-05 08:00:00", 13.70, 0.0)
        ).joinToString(",", "[", "]")
        launch("K1")
        // The date chip is labelled with today, and tapping it opens the date picker.
        click(today)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Months count from 0, so this picks 2026-01-05.
            updateDate(2026, 0, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor(app.getString(R.string.history))
        waitFor("2.2")

        val state = viewModel().uiState.value
        // The 55 min gap between 08:05 and 09:00 splits the six points into runs of 4 and 2.
        assertEquals(listOf(4, 2), state.segments.map { it.size })
        assertEquals(6, state.trackPath.size)
        assertEquals(listOf("08:00:00", "08:04:00", "08:05:00", "09:00:00", "09:05:00"),
            state.checkpoints.map { it.time.substringAfter(" ") })
        // Each pin sits at the first point of its slow run, 08:00 to 08:03 and 09:00 to 09:05.
        assertEquals(listOf(LatLng(13.70, 100.5), LatLng(13.80, 100.5)), state.stopPins.map { it.latLng })
        assertEquals(listOf("08:00 08:03 3", "09:00 09:05 5"),
            state.stopPins.map { "${it.startTime} ${it.endTime} ${it.durationMinutes}" })
        // 2.22 km covers only 13.70 to 13.72, two 0.01° steps of about 1.11 km each; the jump
        // across the split to 13.80 is not counted.
        assertEquals(2.22, state.totalDistanceKm, 0.01)

        // Viewing another day must end live polling.
        assertPollingStopped()
    }

    @Test
    fun selectedCheckpointIsKeptUntilAnEmptyDay() {
        TestServer.bodies["/history/K1?date=2026-01-05"] = "[${report("2026-01-05 08:00:00", 13.70, 0.0)}]"
        TestServer.bodies["/history/K1?date=2026-01-06"] = "[]"
        launch("K1")
        val viewModel = viewModel()
        viewModel.updateSelectedDate("2026-01-05")
        waitUntil { viewModel.uiState.value.checkpoints.isNotEmpty() }

        val checkpoint = viewModel.uiState.value.checkpoints.first()
        viewModel.selectCheckpoint(checkpoint)
        assertEquals(checkpoint, viewModel.uiState.value.selectedCheckpoint)

        // A day with no points clears the selected checkpoint, which stayed selected while points
        // remained.
        viewModel.updateSelectedDate("2026-01-06")
        waitUntil { viewModel.uiState.value.checkpoints.isEmpty() }
        assertNull(viewModel.uiState.value.selectedCheckpoint)
    }

    @Test
    fun lateHistoryOfADayNoLongerSelectedIsDropped() {
        // 2026-01-05 answers 1 s late, after 2026-01-06 (then today) has been picked and shown.
        TestServer.bodies["/history/K1?date=2026-01-05"] = "[${report("2026-01-05 08:00:00", 13.70, 0.0)}]"
        TestServer.delays["/history/K1?date=2026-01-05"] = 1000
        TestServer.bodies["/history/K1?date=2026-01-06"] = "[${report("2026-01-06 08:00:00", 13.90, 0.0)}]"
        TestServer.bodies["/live/K1"] = report("$today 08:00:00", 13.95, 0.0)
        TestServer.bodies["/history/K1?date=$today"] = "[${report("$today 08:00:00", 13.95, 0.0)}]"
        launch("K1")
        val viewModel = viewModel()
        // Runs twice, once with another past day and once with today, where live polling is also
        // running.
        for ((date, lat) in listOf("2026-01-06" to 13.90, today to 13.95)) {
            viewModel.updateSelectedDate("2026-01-05")
            viewModel.updateSelectedDate(date)
            waitUntil { viewModel.uiState.value.trackPath == listOf(LatLng(lat, 100.5)) }
            // The 2 s sleep lets the delayed reply land and the idle applies it. The path must
            // still belong to the newer day.
            Thread.sleep(2000)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(LatLng(lat, 100.5)), viewModel.uiState.value.trackPath)
        }
    }

    @Test
    fun mapButtonSwitchesHybridAndNormal() {
        launch("K1")
        waitFor("🗺️")
        click("🗺️")
        // The map starts as hybrid, so the first tap switches it to normal.
        assertEquals(MapType.NORMAL, viewModel().uiState.value.mapType)
        click("🗺️")
        assertEquals(MapType.HYBRID, viewModel().uiState.value.mapType)
    }

    @Test
    fun lightningButtonSendsWakeCommandForCurrentKey() {
        // An empty body answers 200; the test only checks that the POST reached the server.
        TestServer.bodies["/wake/K1"] = ""
        launch("K1")
        waitFor("⚡")
        click("⚡")
        waitUntil { "POST /wake/K1" in TestServer.requests }
    }

    @Test
    fun targetButtonIsThereToFollowAgain() {
        // A map gesture, which turns following off, can't be made without Play services' map.
        launch("K1")
        waitFor("🎯")
        // After the tap the tracking screen must still be showing.
        compose.onNodeWithText("🎯").assertHasClickAction().performClick()
        compose.onNodeWithText("TMS-K1").assertExists()
    }

    @Test
    fun logoutShowsLoginKeepsRecentKeysAndStopsPolling() {
        launch("K1")
        waitFor("TMS-K1")
        // Waiting for at least one poll means stopping is measured against a loop that was
        // running.
        waitUntil { liveRequests() > 0 }
        click("🚪")
        waitFor(app.getString(R.string.enter_key_title))
        // K1 still appears in the recent list after logout.
        compose.onNodeWithText("K1").assertExists()

        assertPollingStopped()
    }

    @Test
    fun offlineShowsToastAndLoginMessageAndStaysOnLogin() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with nothing set count as no internet, so the app shows the no_internet
        // toast at start.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        launch()
        waitFor(app.getString(R.string.enter_key_title))
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())

        compose.onNode(hasSetTextAction()).performTextInput("K1")
        click(app.getString(R.string.login_button))
        // This message is matched as literal text rather than as a string resource.
        waitFor("กรุณาตรวจสอบการเชื่อมต่ออินเทอร์เน็ต")
        // A failed login saves no current key.
        assertNull(runBlocking { dataStoreManager.currentKeyFlow.first() })
    }
}
