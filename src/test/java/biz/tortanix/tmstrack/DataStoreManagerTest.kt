/*
 * Checks, on Robolectric's DataStore, that saving keys keeps a capped, newest-first recent list
 * without repeats, and that logout clears only the current key.
 */
package biz.tortanix.tmstrack

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import biz.tortanix.tmstrack.data.storage.DataStoreManager
import biz.tortanix.tmstrack.data.storage.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreManagerTest {
    @Test
    fun recentKeysHoldFiveNewestFirstWithoutRepeatsAndOutliveLogout() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Cleared first so that keys saved earlier in the run cannot leak into the expected list.
        context.dataStore.edit { it.clear() }
        val manager = DataStoreManager(context)
        // Trace of the saves: 1 drops out when 6 arrives, and the repeated 3 moves to the front
        // instead of appearing twice, giving 3, 6, 5, 4, 2.
        for (key in listOf("1", "2", "3", "4", "5", "6", "3")) manager.saveKey(key)
        assertEquals(listOf("3", "6", "5", "4", "2"), manager.historyKeysFlow.first())
        assertEquals("3", manager.currentKeyFlow.first())

        // Logout empties the current key and leaves the recent list untouched.
        manager.clearCurrentKey()
        assertNull(manager.currentKeyFlow.first())
        assertEquals(listOf("3", "6", "5", "4", "2"), manager.historyKeysFlow.first())
    }
}
