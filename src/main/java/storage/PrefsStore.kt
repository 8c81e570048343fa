package storage

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Singleton that manages app preferences using DataStore.
 * 
 * Migrates existing data from SharedPreferences to DataStore on first access.
 * Provides clean APIs for storing and retrieving boolean and string preferences.
 */
object PrefsStore {

    lateinit var context: Application
    lateinit var oldname: String

    private object Keys {
        /**
         * A new key is built on every call; keys with the same name and type match the same entry.
         */
        fun booleanKey(key: String) = booleanPreferencesKey(key)
        fun stringKey(key: String) = stringPreferencesKey(key)
    }

    private object MigrationsProvider : (Context) -> List<DataMigration<Preferences>> {
        override fun invoke(ctx: Context): List<DataMigration<Preferences>> {
            // Read only when the DataStore is first created, so init must run before the first get
            // or put, or this throws because oldname is uninitialized.
            return listOf(SharedPreferencesMigration(ctx, oldname))
        }
    }

    /**
     * The delegate builds one DataStore named "app" per process and runs the migration once, on
     * first access; calling init again later does not change which file is migrated.
     */
    private val Context.dataStore by preferencesDataStore(
        name = "app",
        produceMigrations = MigrationsProvider
    )

    /**
     * Initializes the PrefsStore with the application context and the name
     * of the SharedPreferences file to migrate from.
     * Must be called before using any other methods.
     */
    fun init(context: Application, oldname: String): PrefsStore {
        this@PrefsStore.context = context
        this@PrefsStore.oldname = oldname
        return this@PrefsStore
    }

    /**
     * Retrieves a boolean value from DataStore.
     * Blocks the calling thread until the value is read.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = runBlocking {
        // A missing key yields the default; first() reads the current snapshot.
        context.dataStore.data.first()[Keys.booleanKey(key)] ?: default
    }

    /**
     * Stores a boolean value in DataStore.
     * Blocks the calling thread until the write is complete.
     */
    fun putBoolean(key: String, value: Boolean) {
        // Returns only after edit has persisted the change.
        runBlocking {
            context.dataStore.edit { pref -> pref[Keys.booleanKey(key)] = value }
        }
    }

    /**
     * Retrieves a string value from DataStore.
     * Blocks the calling thread until the value is read.
     */
    fun getString(key: String, defval: String): String = runBlocking {
        context.dataStore.data.first()[Keys.stringKey(key)] ?: defval
    }

    /**
     * Stores a string value in DataStore.
     * Blocks the calling thread until the write is complete.
     */
    fun putString(key: String, value: String) {
        runBlocking {
            context.dataStore.edit { pref -> pref[Keys.stringKey(key)] = value }
        }
    }
}
