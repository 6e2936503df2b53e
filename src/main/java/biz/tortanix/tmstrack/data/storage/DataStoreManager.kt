/*
 * Stores a current tracking key and a newest-first history of keys in a Preferences DataStore, and
 * exposes both as flows. History is kept as one comma-joined string and is split the same way when
 * read and when saved. saveKey writes both entries in one edit transaction, while clearCurrentKey
 * removes only the current key, so the history survives it.
 */
package biz.tortanix.tmstrack.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "tms_track")

class DataStoreManager(private val context: Context) {

    companion object {
        private val KEY_CURRENT_KEY = stringPreferencesKey("current_tracking_key")
        private val KEY_HISTORY_KEYS = stringPreferencesKey("history_tracking_keys")
    }

    val currentKeyFlow: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[KEY_CURRENT_KEY]
        }

    val historyKeysFlow: Flow<List<String>> = context.dataStore.data
        .map { preferences ->
            val raw = preferences[KEY_HISTORY_KEYS] ?: ""
            if (raw.isEmpty()) {
                emptyList()
            } else {
                // Blank segments are dropped, so stray commas never produce empty keys.
                raw.split(",").filter { it.isNotBlank() }
            }
        }

    suspend fun saveKey(key: String) {
        context.dataStore.edit { preferences ->
            // Update current key
            preferences[KEY_CURRENT_KEY] = key
            
            // Update history
            val rawHistory = preferences[KEY_HISTORY_KEYS] ?: ""
            val list = rawHistory.split(",").filter { it.isNotBlank() }.toMutableList()
            // For example, history a,b,c with key b becomes b,a,c, so each key appears only once.
            list.remove(key) // remove if exists to move to top
            list.add(0, key)
            // limit to 5
            if (list.size > 5) {
                // Only one entry is dropped, so a full history a,b,c,d,e with key f becomes
                // f,a,b,c,d.
                list.removeAt(list.size - 1)
            }
            preferences[KEY_HISTORY_KEYS] = list.joinToString(",")
        }
    }

    suspend fun clearCurrentKey() {
        context.dataStore.edit { preferences ->
            preferences.remove(KEY_CURRENT_KEY)
        }
    }
}
