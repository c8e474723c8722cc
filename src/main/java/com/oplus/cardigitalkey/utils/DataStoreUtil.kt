/*
 * Wraps one Preferences DataStore in a process-wide singleton that offers typed get, set, remove
 * and clear by string key. The Context.dataStore extension creates the store named
 * torderen_datastore and imports the SharedPreferences file named after the package before the
 * first read. Writes through setValue block the caller until the edit finishes, while reads
 * suspend and take one snapshot, choosing the key type from the runtime class of the default.
 * Failures are logged and swallowed, so reads return the default and failed edits leave the store
 * as it was.
 */
package com.oplus.cardigitalkey.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The preferencesDataStore delegate keeps a single DataStore per name in the process, and its
 * migrations run before any data is served.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "torderen_datastore",
    produceMigrations = { context ->
        // Since we're migrating from SharedPreferences, add a migration based on the
        // SharedPreferences name
        listOf(SharedPreferencesMigration(context, context.packageName))
    }
)

/**
 * The constructor is private, so callers must go through getInstance.
 */
class DataStoreUtil private constructor(private val context: Context) {

    private val dataStore: DataStore<Preferences> = context.dataStore

    companion object {
        private const val TAG = "DataStoreUtil"

        /**
         * Only the application context is stored here, because getInstance passes
         * context.applicationContext.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DataStoreUtil? = null

        /**
         * Get instance
         */
        fun getInstance(context: Context): DataStoreUtil =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // creating an instance, and Volatile makes the stored instance visible to other
                // threads.
                instance ?: DataStoreUtil(context.applicationContext).also { instance = it }
            }
    }

    /**
     * When an IOException is thrown, emit emptyPreferences()
     */
    private fun <T> getValueFlow(key: String, defaultValue: T): Flow<T> {
        // With an IOException every key reads as missing and falls back to its default, while any
        // other exception reaches getValue's runCatching.
        return dataStore.data.catch { exception ->
            Logger2.warn(TAG, "get $key's value failed. ${exception.message}")
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }.map { preference ->
            when (defaultValue!!::class) {
                Int::class -> {
                    (preference[intPreferencesKey(key)] ?: defaultValue) as T
                }

                Long::class -> {
                    (preference[longPreferencesKey(key)] ?: defaultValue) as T
                }

                Float::class -> {
                    (preference[floatPreferencesKey(key)] ?: defaultValue) as T
                }

                Double::class -> {
                    (preference[doublePreferencesKey(key)] ?: defaultValue) as T
                }

                Boolean::class -> {
                    (preference[booleanPreferencesKey(key)] ?: defaultValue) as T
                }

                String::class -> {
                    (preference[stringPreferencesKey(key)] ?: defaultValue) as T
                }

                else -> {
                    // Any other default type is read as a string set; a missing key gives
                    // defaultValue.
                    (preference[stringSetPreferencesKey(key)] ?: defaultValue) as T
                }
            }
        }
    }

    private fun isMainThread() =
        Looper.getMainLooper() == Looper.myLooper()

    // runBlocking makes the write synchronous, so on return the edit has either been committed or
    // failed and been logged.
    fun <T : Any> setValue(key: String, value: T) {
        if (isMainThread()) {
            runBlocking {
                setValueInner(key, value)
            }
        } else {
            runBlocking {
                setValueInner(key, value)
            }
        }
    }

    // A value whose type matches no branch, such as a List, leaves the edit block with no change.
    private suspend fun <T : Any> setValueInner(key: String, value: T) {
        kotlin.runCatching {
            // edit applies the block as one transaction, so an exception inside it leaves the
            // stored data unchanged.
            dataStore.edit { preference ->
                when (value) {
                    is Int -> {
                        preference[intPreferencesKey(key)] = value
                    }

                    is Long -> {
                        preference[longPreferencesKey(key)] = value
                    }

                    is Float -> {
                        preference[floatPreferencesKey(key)] = value
                    }

                    is Double -> {
                        preference[doublePreferencesKey(key)] = value
                    }

                    is Boolean -> {
                        preference[booleanPreferencesKey(key)] = value
                    }

                    is String -> {
                        preference[stringPreferencesKey(key)] = value
                    }

                    is Set<*> -> {
                        preference[stringSetPreferencesKey(key)] = value as Set<String>
                    }
                }
            }
        }.onFailure {
            Logger2.error(TAG, "setValueInner onFailure, key = $key")
        }
    }

    // first() takes the current snapshot and then stops collecting, so this returns the value once
    // and does not observe later changes.
    suspend fun <T> getValue(key: String, defaultValue: T): T = kotlin.runCatching {
        getValueFlow(key, defaultValue).first()
    }.getOrElse {
        Logger2.warning(TAG, "getValue onFailure $key")
        defaultValue
    }

    suspend fun remove(key: String) {
        kotlin.runCatching {
            // The key may have been written under any type, so all seven typed variants are
            // removed, and removing a key that is absent does nothing.
            dataStore.edit { preference ->
                preference.remove(intPreferencesKey(key))
                preference.remove(longPreferencesKey(key))
                preference.remove(floatPreferencesKey(key))
                preference.remove(doublePreferencesKey(key))
                preference.remove(booleanPreferencesKey(key))
                preference.remove(stringPreferencesKey(key))
                preference.remove(stringSetPreferencesKey(key))
            }
        }.onFailure {
            Logger2.error(TAG, "remove onFailure $key")
        }
    }

    suspend fun clear() {
        kotlin.runCatching {
            // clear drops every key in this store, including values brought in by the
            // SharedPreferences migration.
            dataStore.edit { it.clear() }
        }.onFailure {
            Logger2.error(TAG, "clear onFailure")
        }
    }

}
