package core

import android.content.Context
import android.content.SharedPreferences
import core.adapter.DbAdapter
import core.model.SdkInstance
import core.storage.StorageProvider

/**
 * What the cards module takes from core: its storage, its remote switch and the storage migration
 * state.
 */
internal object CardsCore {

    fun createStorage(context: Context, sdkInstance: SdkInstance) = CardsStorage(
        StorageProvider.getDbAdapter(context, sdkInstance),
        CardsPreferences(context.getSharedPreferences("cards_${sdkInstance.initConfig.appId}", Context.MODE_PRIVATE))
    )

    /**
     * The cards module flag of the stored remote config; enabled until a config says otherwise.
     */
    fun isCardsEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        DataManager.configState(context, sdkInstance).isCardsEnabled()

    /**
     * Incomplete while encrypted storage is configured and the plain database still waits to be
     * moved into it.
     */
    fun getMigrationStatus(context: Context, sdkInstance: SdkInstance) =
        MigrationStatus(!StorageProvider.isMigrationPending(context, sdkInstance))
}

internal class CardsStorage(val database: DbAdapter, val preferences: CardsPreferences)

internal class MigrationStatus(private val complete: Boolean) {
    fun isComplete() = complete
}

/**
 * The cards module's key-value settings of one app id.
 */
internal class CardsPreferences(private val preferences: SharedPreferences) {
    fun remove(key: String) = preferences.edit().remove(key).apply()
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)
    fun getString(key: String, defaultValue: String?) = preferences.getString(key, defaultValue)
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
    fun putStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()
    fun getStringSet(key: String, defaultValue: Set<String>): Set<String>? = preferences.getStringSet(key, defaultValue)
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)
}
