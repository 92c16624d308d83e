/*
 * Stores session values (token, username, selected node line, API base and a connected flag) in
 * one Preferences DataStore file and reads them back as one-time snapshots. Each setter runs its
 * own edit transaction that writes a single key. Each getter maps the data flow to one key and
 * takes its first value, giving null when the key is unset.
 */
package com.quavero.accel.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for the "session" file, and every read and write
 * below goes through this property.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/** Persisted auth session + last-selected node. */
object SessionStore {
    private val KEY_TOKEN = stringPreferencesKey("token")
    private val KEY_USERNAME = stringPreferencesKey("username")
    private val KEY_NODE = stringPreferencesKey("selected_node")
    private val KEY_BASE = stringPreferencesKey("api_base")
    private val KEY_WAS_CONNECTED = booleanPreferencesKey("was_connected")

    suspend fun saveToken(context: Context, token: String) {
        context.dataStore.edit { it[KEY_TOKEN] = token }
    }

    suspend fun saveUser(context: Context, username: String) {
        context.dataStore.edit { it[KEY_USERNAME] = username }
    }

    // first() reads the current stored value and then stops collecting, so callers get a snapshot,
    // not later updates.
    suspend fun token(context: Context): String? =
        context.dataStore.data.map { it[KEY_TOKEN] }.first()

    suspend fun username(context: Context): String? =
        context.dataStore.data.map { it[KEY_USERNAME] }.first()

    suspend fun saveNode(context: Context, nodeLine: String) {
        context.dataStore.edit { it[KEY_NODE] = nodeLine }
    }

    suspend fun selectedNode(context: Context): String? =
        context.dataStore.data.map { it[KEY_NODE] }.first()

    suspend fun setConnected(context: Context, connected: Boolean) {
        context.dataStore.edit { it[KEY_WAS_CONNECTED] = connected }
    }

    suspend fun saveApiBase(context: Context, base: String) {
        context.dataStore.edit { it[KEY_BASE] = base }
    }

    /** The account server's base URL when one is set; ApiClient falls back to BuildConfig.API_BASE. */
    suspend fun apiBase(context: Context): String? =
        context.dataStore.data.map { it[KEY_BASE] }.first()

    // Missing value counts as not connected.
    suspend fun wasConnected(context: Context): Boolean =
        context.dataStore.data.map { it[KEY_WAS_CONNECTED] ?: false }.first()

    // Removes every key at once, so afterwards every getter returns null except wasConnected,
    // which reads false.
    suspend fun clear(context: Context) {
        context.dataStore.edit { it.clear() }
    }
}
