/*
 * Hosts the app's single Compose UI and picks what it shows from the TrackingViewModel's state: a
 * loading spinner, a login screen or a tracking screen. The uiState flow is collected as Compose
 * state, so each new value recomposes the content and re-runs the branch choice. The child screens
 * get no direct access to the view model; they report user actions through lambdas that call its
 * methods. A side effect tied to the online flag shows a toast when connectivity is reported lost.
 */
package biz.tortanix.tmstrack

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import biz.tortanix.tmstrack.ui.screen.LoginScreen
import biz.tortanix.tmstrack.ui.screen.TrackingScreen
import biz.tortanix.tmstrack.ui.viewmodel.TrackingViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so it and its state
     * survive configuration changes such as rotation.
     */
    private val viewModel: TrackingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val uiState by viewModel.uiState.collectAsState()

                    // Keyed on isOnline, the effect re-runs only when that flag changes, so the
                    // toast appears once per switch to offline (or at first composition if already
                    // offline), not on every recomposition.
                    LaunchedEffect(uiState.isOnline) {
                        if (!uiState.isOnline) {
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.no_internet),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    when {
                        // Initializing is checked first, so a null key during startup shows the
                        // spinner rather than the login screen.
                        uiState.isInitializing -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                        // Any non-null key, whatever its content, falls through to the tracking
                        // screen.
                        uiState.currentKey == null -> {
                            LoginScreen(
                                uiState = uiState,
                                onLogin = { key ->
                                    viewModel.loginWithKey(key)
                                }
                            )
                        }
                        else -> {
                            TrackingScreen(
                                uiState = uiState,
                                onDateSelected = { date ->
                                    viewModel.updateSelectedDate(date)
                                },
                                onCheckpointSelected = { checkpoint ->
                                    viewModel.selectCheckpoint(checkpoint)
                                },
                                onLogoutClick = { viewModel.logout() },
                                onToggleMapType = { viewModel.toggleMapType() },
                                onWakeClick = { viewModel.wakeDevice() }
                            )
                        }
                    }
                }
            }
        }
    }
}
