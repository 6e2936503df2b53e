/*
 * Draws the login screen: a key field, a login button and a list of recent keys, all reporting
 * through the one onLogin callback. The screen holds only the typed text. The error line and the
 * recent keys come from TrackingUiState, so the caller decides what a login does and what is shown
 * next. A tap on a recent key logs in with that key directly and ignores whatever has been typed.
 */
package biz.tortanix.tmstrack.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.tortanix.tmstrack.R
import biz.tortanix.tmstrack.ui.state.TrackingUiState

/**
 * Apart from the text field this is stateless: recomposing with a new TrackingUiState is the only
 * way the error or the list changes.
 */
@Composable
fun LoginScreen(
    uiState: TrackingUiState,
    onLogin: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The typed key is handed on as it is; loginWithKey trims it and ignores a blank one.
    var key by rememberSaveable { mutableStateOf("") }

    // fillMaxSize together with Arrangement.Center keeps the whole block in the middle of the
    // screen, and the 24 dp padding keeps it off the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF8FAFC))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // MainActivityTest waits for this title to tell that the login screen is showing.
        Text(
            text = stringResource(R.string.enter_key_title),
            color = Color(0xFF0F172A),
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            text = stringResource(R.string.enter_key_subtitle),
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF64748B),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Each keystroke replaces key, and rememberSaveable keeps that text when the activity is
        // recreated. singleLine keeps Enter from adding a line break to the key.
        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.access_key_label)) },
            placeholder = { Text(stringResource(R.string.access_key_placeholder)) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )

        // loginWithKey puts its offline message here.
        uiState.liveError?.let { error ->
            Text(
                text = error,
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFDC2626),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The button stays enabled whatever is typed, and onLogin receives the raw text with its
        // spaces, for example "  K7 ".
        Button(
            onClick = { onLogin(key) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB))
        ) {
            Text(text = stringResource(R.string.login_button), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        // Newest first, at most five, as DataStoreManager keeps them.
        if (uiState.historyKeys.isNotEmpty()) {
            // The header and the list appear only when at least one key has been saved, so a first
            // launch shows no empty section.
            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = stringResource(R.string.recent_keys),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF64748B),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Each key gets its own tappable card whose text is the key itself, which is how the
            // tests click a recent key by name.
            uiState.historyKeys.forEach { historyKey ->
                Surface(
                    onClick = { onLogin(historyKey) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    Text(
                        text = historyKey,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = Color(0xFF0F172A),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
