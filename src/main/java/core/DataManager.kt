package core

import android.content.Context
import app.model.Identifiers
import app.userdeletion.UserDeletionHelper
import core.model.SdkInstance
import core.model.SdkSettings
import core.storage.KeyValueStore
import core.storage.StorageProvider
import kotlinx.serialization.json.Json
import org.json.JSONObject
import session.UserSessionEntity
import java.util.UUID

/**
 * The per-instance repositories of the core data: remote config, user state and user deletion.
 */
internal object DataManager {

    fun configState(context: Context, sdkInstance: SdkInstance) =
        ConfigState(StorageProvider.getKeyValueStore(context, sdkInstance))

    fun userState(context: Context, sdkInstance: SdkInstance) =
        UserState(StorageProvider.getKeyValueStore(context, sdkInstance))

    fun deletionHelper(sdkInstance: SdkInstance) = UserDeletionHelper(sdkInstance)
}

/**
 * The config the last sync stored; every switch is on until a config says otherwise.
 */
internal class ConfigState(private val store: KeyValueStore) {

    fun getLastConfigSyncTime(): Long = store.get(KEY_LAST_CONFIG_SYNC_TIME)?.value?.toLongOrNull() ?: 0L

    fun isSdkEnabled() = flag("sdk_enabled")

    fun isAccountEnabled() = flag("account_enabled")

    fun isCardsEnabled() = flag("cards_enabled")

    fun isInAppEnabled() = flag("inapp_enabled")

    /**
     * The stored sdk and account switches onto the instance's settings.
     */
    fun applyTo(settings: SdkSettings) {
        settings.isSdkEnabled = isSdkEnabled()
        settings.accountSettings.isAccountEnabled = isAccountEnabled()
    }

    fun storeConfig(config: JSONObject, syncTime: Long) {
        store.put(KEY_REMOTE_CONFIG, config)
        store.put(KEY_LAST_CONFIG_SYNC_TIME, syncTime)
    }

    private fun flag(name: String): Boolean =
        store.get(KEY_REMOTE_CONFIG)?.let { JSONObject(it.value).optBoolean(name, true) } ?: true

    private companion object {
        const val KEY_REMOTE_CONFIG = "remote_config"
        const val KEY_LAST_CONFIG_SYNC_TIME = "last_config_sync_time"
    }
}

internal class SessionUser(val userId: String)

/**
 * The user the stored session belongs to; not the same as the session entity sent in batches.
 */
internal class UserSession(val user: SessionUser)

/**
 * The current user: the id set through the unique id or alias, the identities and the session.
 */
internal class UserState(private val store: KeyValueStore) {

    fun getUserSession(): UserSession? = getUserId()?.let { UserSession(SessionUser(it)) }

    fun getUserId(): String? = store.get(KEY_USER_ID)?.value

    fun setUserId(userId: String) = store.put(KEY_USER_ID, userId)

    /**
     * The user id, else the device id generated once and kept.
     */
    fun getUniqueId(): String = getUserId() ?: synchronized(deviceIdLock) {
        store.get(KEY_DEVICE_ID)?.value ?: UUID.randomUUID().toString().also { store.put(KEY_DEVICE_ID, it) }
    }

    fun getIdentities(): Map<String, String> =
        store.get(KEY_IDENTITIES)?.let { Json.decodeFromString<Map<String, String>>(it.value) } ?: emptyMap()

    fun addIdentities(identities: Map<String, Any>) =
        store.put(KEY_IDENTITIES, Json.encodeToString(getIdentities() + identities.mapValues { it.value.toString() }))

    /**
     * What the later requests say about the user; null while nothing is known.
     */
    fun getIdentifiers(): Identifiers? {
        val identities = getIdentities()
        val userId = getUserId()
        return if (userId == null && identities.isEmpty()) null
        else Identifiers(userId, identities.ifEmpty { null })
    }

    fun getSession(): UserSessionEntity? =
        store.get(KEY_SESSION)?.let { Json.decodeFromString(UserSessionEntity.serializer(), it.value) }

    fun storeSession(session: UserSessionEntity) =
        store.put(KEY_SESSION, Json.encodeToString(UserSessionEntity.serializer(), session))

    /**
     * Forgets the user; the device id stays.
     */
    fun clear() = listOf(KEY_USER_ID, KEY_IDENTITIES, KEY_SESSION).forEach { store.delete(it) }

    private companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_IDENTITIES = "user_identities"
        const val KEY_SESSION = "user_session"
        val deviceIdLock = Any()
    }
}
