package com.oplus.cardigitalkey.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name. On first access, data from the
 * package-named SharedPreferences is migrated in.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "torderen_datastore",
    produceMigrations = { context ->
        // Since we're migrating from SharedPreferences, add a migration based on the
        // SharedPreferences name
        listOf(SharedPreferencesMigration(context, context.packageName))
    }
)
