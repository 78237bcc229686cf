/*
 * Converts between database rows and entity objects for the SDK storage tables, in both
 * directions. The cursor readers fetch columns by position, so they depend on each table's
 * projection order. The ContentValues builders write columns by name. A payload column is
 * decrypted on read and encrypted on write with PayloadCipher, using the single SDK instance the
 * mapper was built with. An id of -1 on an entity means the _id column is left out of the values.
 */
package core.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import core.attribute.AttributeLevel
import core.entity.AttributeEntity
import core.entity.BatchEntity
import core.entity.CrashDataEntity
import core.entity.CustomDeviceAttributeEntity
import core.entity.DataPointEntity
import core.entity.InboxEntity
import core.entity.KeyValueEntity
import core.entity.SyncedCrashEntity
import core.model.DeviceAttribute
import core.model.SdkInstance
import core.security.PayloadCipher

/**
 * Instances are not tied to one database; the SDK instance passed in decides which cipher settings
 * both directions use.
 */
internal class EntityMapper(private val context: Context, private val sdkInstance: SdkInstance) {

    /* START: Cursor To Entity transformation */
    fun cursorToAttribute(cursor: Cursor): AttributeEntity {
        // Columns 1 to 5 are read and column 0 is skipped. AttributeLevel.valueOf throws if the
        // stored level text matches no enum constant, and a migration catches that and stops the
        // table.
        return AttributeEntity(
            name = cursor.getString(1),
            value = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(2)
            ),
            lastTrackedTime = cursor.getLong(3),
            dataType = cursor.getString(4),
            attributeLevel = AttributeLevel.valueOf(
                cursor.getString(
                    5
                )
            )
        )
    }

    fun cursorToBatchEntity(cursor: Cursor): BatchEntity {
        // A null retry_reason in column 3 becomes the text "[]", so the entity never holds null
        // there.
        return BatchEntity(
            id = cursor.getLong(0),
            batchData = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(1)
            ),
            retryCount = cursor.getInt(2),
            retryReason = cursor.getString(3) ?: "[]"
        )
    }

    /**
     * Crash rows are read as plain values, with no PayloadCipher call.
     */
    fun cursorToCrashData(cursor: Cursor): CrashDataEntity {
        return CrashDataEntity(
            id = cursor.getInt(0),
            crashId = cursor.getString(1),
            crashTime = cursor.getLong(2),
            trace = cursor.getString(3)
        )
    }

    /**
     * Only details is decrypted; column 0 is the id and column 1 is gtime.
     */
    fun cursorToDataPoint(cursor: Cursor): DataPointEntity {
        return DataPointEntity(
            id = cursor.getLong(0),
            gtime = cursor.getLong(1),
            details = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(2)
            )
        )
    }

    /**
     * Reads name from column 1 and the decrypted value from column 2; column 0 is not read.
     */
    fun cursorToDeviceAttribute(cursor: Cursor): DeviceAttribute {
        return DeviceAttribute(
            name = cursor.getString(1),
            value = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(2)
            )
        )
    }

    fun cursorToCustomDeviceAttribute(cursor: Cursor): CustomDeviceAttributeEntity {
        // The column positions are not in field order: trackedTime comes from column 3 and
        // dataType from column 4, so a projection change must keep that layout.
        return CustomDeviceAttributeEntity(
            name = cursor.getString(1),
            value = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(2)
            ),
            dataType = cursor.getString(4),
            trackedTime = cursor.getLong(3),
            syncStatus = cursor.getInt(5)
        )
    }

    /**
     * The id from column 0 is kept, so writing this entity back through
     * keyValueEntityToContentValues includes that _id.
     */
    fun cursorToKeyValueEntity(cursor: Cursor): KeyValueEntity {
        return KeyValueEntity(
            id = cursor.getLong(0),
            key = cursor.getString(1),
            value = PayloadCipher.decrypt(
                context,
                sdkInstance,
                cursor.getString(2)
            ),
            timestamp = cursor.getLong(3)
        )
    }

    /**
     * Column 1 is the trace and column 2 the synced time, both read without PayloadCipher.
     */
    fun cursorToSyncedCrash(cursor: Cursor): SyncedCrashEntity {
        return SyncedCrashEntity(
            id = cursor.getInt(0),
            trace = cursor.getString(1),
            syncedTime = cursor.getLong(2)
        )
    }

    /* START: Entity To ContentValues transformation */
    fun attributeToContentValues(attribute: AttributeEntity): ContentValues {
        // No _id is written, so an insert of these values leaves the row id to the table.
        return ContentValues().apply {
            put("name", attribute.name)
            put(
                "value",
                PayloadCipher.encrypt(context, sdkInstance, attribute.value)
            )
            put(
                "last_tracked_time",
                attribute.lastTrackedTime
            )
            put("datatype", attribute.dataType)
            put(
                "attribute_level",
                attribute.attributeLevel.name
            )
        }
    }

    /**
     * With id -1, for example a batch built fresh, no _id is put and the insert does not set it;
     * any other id, such as 42, is written as _id 42.
     */
    fun batchEntityToContentValues(batchEntity: BatchEntity): ContentValues {
        return ContentValues().apply {
            if (batchEntity.id != -1L) {
                put("_id", batchEntity.id)
            }
            put(
                "batch_data",
                PayloadCipher.encrypt(context, sdkInstance, batchEntity.batchData)
            )
            put("retry_count", batchEntity.retryCount)
            put("retry_reason", batchEntity.retryReason)
        }
    }

    /**
     * The -1 check compares an Int here, unlike the Long ids of batches, data points and key-value
     * entries.
     */
    fun crashDataEntityToContentValues(crashDataEntity: CrashDataEntity): ContentValues {
        return ContentValues().apply {
            if (crashDataEntity.id != -1) {
                put("_id", crashDataEntity.id)
            }
            put("trace", crashDataEntity.trace)
            put("crash_time", crashDataEntity.crashTime)
            put("crash_id", crashDataEntity.crashId)
        }
    }

    /**
     * The details text is encrypted into the values, while gtime is written as stored.
     */
    fun dataPointToContentValues(dataPoint: DataPointEntity): ContentValues {
        return ContentValues().apply {
            if (dataPoint.id != -1L) {
                put("_id", dataPoint.id)
            }
            put("gtime", dataPoint.gtime)
            put(
                "details",
                PayloadCipher.encrypt(context, sdkInstance, dataPoint.details)
            )
        }
    }

    /**
     * Writes the attribute_name and attribute_value columns, which differ from the name and value
     * columns used for custom device attributes.
     */
    fun deviceAttributeToContentValues(deviceAttribute: DeviceAttribute): ContentValues {
        return ContentValues().apply {
            put("attribute_name", deviceAttribute.name)
            put(
                "attribute_value",
                PayloadCipher.encrypt(context, sdkInstance, deviceAttribute.value)
            )
        }
    }

    /**
     * The sync status integer is written unchanged; only the value is encrypted.
     */
    fun customDeviceAttributeToContentValues(
        deviceAttributeEntity: CustomDeviceAttributeEntity
    ): ContentValues {
        return ContentValues().apply {
            put("name", deviceAttributeEntity.name)
            put(
                "value",
                PayloadCipher.encrypt(context, sdkInstance, deviceAttributeEntity.value)
            )
            put("tracked_time", deviceAttributeEntity.trackedTime)
            put("datatype", deviceAttributeEntity.dataType)
            put("sync_status", deviceAttributeEntity.syncStatus)
        }
    }

    /**
     * Only msg is encrypted; the click flag, TTL, tag and campaign id are written as given.
     */
    fun inboxEntityToContentValues(inboxEntity: InboxEntity): ContentValues {
        return ContentValues().apply {
            if (inboxEntity.id != -1L) {
                put("_id", inboxEntity.id)
            }
            put(
                "msg",
                PayloadCipher.encrypt(context, sdkInstance, inboxEntity.msg)
            )
            put("gtime", inboxEntity.gtime)
            put("msgclicked", inboxEntity.msgClicked)
            put("msgttl", inboxEntity.msgTtl)
            put("msg_tag", inboxEntity.msgTag)
            put("campaign_id", inboxEntity.campaignId)
        }
    }

    /**
     * Used both for migration inserts and for KeyValueStore's insert and update, so the -1 rule
     * decides whether _id is part of the written values.
     */
    fun keyValueEntityToContentValues(entity: KeyValueEntity): ContentValues {
        return ContentValues().apply {
            if (entity.id != -1L) {
                put("_id", entity.id)
            }
            put("key", entity.key)
            put(
                "value",
                PayloadCipher.encrypt(context, sdkInstance, entity.value)
            )
            put("timestamp", entity.timestamp)
        }
    }

    /**
     * Follows the same -1 rule for _id as crash data, with the trace written unencrypted.
     */
    fun syncedCrashEntityToContentValues(syncedCrashEntity: SyncedCrashEntity): ContentValues {
        return ContentValues().apply {
            if (syncedCrashEntity.id != -1) {
                put("_id", syncedCrashEntity.id)
            }
            put("trace", syncedCrashEntity.trace)
            put("synced_time", syncedCrashEntity.syncedTime)
        }
    }
}
