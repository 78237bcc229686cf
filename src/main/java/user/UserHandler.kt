/*
 * Stores one instance's tracking as rows in DATAPOINTS. Every tracking path ends in storeEvent.
 * Attributes are checked against ATTRIBUTE_CACHE before tracking. Unique ids and aliases take the
 * attribute path and then update the user state. Install or update events are gated by the app
 * version kept in the key-value store. Identities go only to the user state, not to a data point.
 */
package user

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import core.DataManager
import core.InteractionChecker
import core.analytics.EventProperties
import core.entity.AttributeEntity
import core.entity.DataPointEntity
import core.model.Attribute
import core.model.Event
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.storage.EntityMapper
import core.storage.StorageProvider
import core.tables.AttributeCacheTable
import install.InstallUpdateStatus
import lifecycle.AppStateHandler.Companion.SESSION_TIMEOUT_MILLIS
import org.json.JSONObject
import utils.TimeUtils

/**
 * Events, user attributes and identities of an instance, stored as data points for the next batch.
 */
internal class UserHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserHandler"

    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        sdkInstance.logger.log { "$tag trackEvent() : $eventName" }
        storeEvent(context, Event(eventName, properties.attributes))
    }

    /**
     * Cached in ATTRIBUTE_CACHE and tracked; a value equal to the cached one is not tracked again.
     */
    fun setUserAttribute(context: Context, attribute: Attribute) {
        val dbAdapter = StorageProvider.getDbAdapter(context, sdkInstance)
        val mapper = EntityMapper(context, sdkInstance)
        val where = WhereClause("name = ?", arrayOf(attribute.name))
        val value = attribute.getValueAsString()
        // A null cursor or an empty result gives null, so the attribute counts as new.
        val cached = dbAdapter.query("ATTRIBUTE_CACHE", QueryParams(AttributeCacheTable.projection(), where))?.use {
            if (it.moveToFirst()) mapper.cursorToAttribute(it) else null
        }
        if (cached?.value == value) {
            sdkInstance.logger.log { "$tag setUserAttribute() : ${attribute.name} already tracked" }
            return
        }
        // Delete then insert replaces the cached row, so this path keeps one row per name.
        dbAdapter.delete("ATTRIBUTE_CACHE", where)
        dbAdapter.insert(
            "ATTRIBUTE_CACHE",
            mapper.attributeToContentValues(
                AttributeEntity(attribute.name, value, TimeUtils.now(), attribute.value.javaClass.simpleName, attribute.attributeLevel)
            )
        )
        // The event's attributes are the name with its wrapped value plus the non-interactive
        // flag.
        val attributes = JSONObject().put(attribute.name, JSONObject.wrap(attribute.value))
        storeEvent(context, Event(USER_ATTRIBUTE_EVENT, attributes.put(InteractionChecker.NON_INTERACTIVE, true)))
    }

    fun setUniqueId(context: Context, attribute: Attribute) {
        // The user id is set even when the attribute was skipped as already tracked.
        setUserAttribute(context, attribute)
        DataManager.userState(context, sdkInstance).setUserId(attribute.getValueAsString())
    }

    fun setAlias(context: Context, attribute: Attribute) {
        // Logs the current id before setUniqueId replaces it.
        sdkInstance.logger.log { "$tag setAlias() : ${DataManager.userState(context, sdkInstance).getUserId()} -> ${attribute.value}" }
        setUniqueId(context, attribute)
    }

    /**
     * Kept and sent as the identifiers of later batches.
     */
    fun identifyUser(context: Context, identifiers: Map<String, Any>) {
        DataManager.userState(context, sdkInstance).addIdentities(identifiers)
    }

    /**
     * Tracked once per app version.
     */
    fun trackInstallUpdate(context: Context, status: InstallUpdateStatus) {
        val store = StorageProvider.getKeyValueStore(context, sdkInstance)
        val version = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()
        if (store.get(KEY_TRACKED_VERSION)?.value == version) {
            sdkInstance.logger.log { "$tag trackInstallUpdate() : already tracked for version $version" }
            return
        }
        val attributes = JSONObject().put("VERSION", version).put(InteractionChecker.NON_INTERACTIVE, true)
        storeEvent(context, Event(status.name, attributes))
        // The version is saved only after the event is stored. If storeEvent throws, the next call
        // tracks it again.
        store.put(KEY_TRACKED_VERSION, version)
    }

    /**
     * Interactive events keep the user session alive while it has not timed out.
     */
    private fun storeEvent(context: Context, event: Event) {
        // Every event is stored first. Only interactive events reach the session update below.
        StorageProvider.getDbAdapter(context, sdkInstance).insert(
            "DATAPOINTS",
            EntityMapper(context, sdkInstance).dataPointToContentValues(DataPointEntity(-1, event.time, event.payload))
        )
        if (!event.isInteractiveEvent) return
        val userState = DataManager.userState(context, sdkInstance)
        // The session's last interaction moves to this event only while the gap is below
        // SESSION_TIMEOUT_MILLIS. A gap equal to the timeout leaves it unchanged, and no stored
        // session means no update.
        userState.getSession()?.takeIf { event.time - it.lastInteractionTime < SESSION_TIMEOUT_MILLIS }
            ?.let { userState.storeSession(it.copy(lastInteractionTime = event.time)) }
    }

    private companion object {
        const val USER_ATTRIBUTE_EVENT = "EVENT_ACTION_USER_ATTRIBUTE"
        const val KEY_TRACKED_VERSION = "install_update_tracked_version"
    }
}
