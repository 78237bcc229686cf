/*
 * Copies every row of eight SDK tables from an unencrypted database into an encrypted one, table
 * by table. Each private method queries one table through the source adapter with no filter and
 * walks the cursor row by row. It turns each row into an entity with a mapper bound to the
 * unencrypted instance, then into ContentValues with a mapper bound to the encrypted instance, and
 * inserts it through the target adapter. migrateAll is the only entry point. It runs the tables in
 * a fixed order, and each table logs and swallows its own failure, so one failing table does not
 * stop the rest.
 */
package core.storage

import android.content.Context
import android.database.Cursor
import core.adapter.DbAdapter
import core.entity.AttributeEntity
import core.entity.BatchEntity
import core.entity.CrashDataEntity
import core.entity.CustomDeviceAttributeEntity
import core.entity.DataPointEntity
import core.entity.KeyValueEntity
import core.entity.SyncedCrashEntity
import core.logger.Logger
import core.model.DeviceAttribute
import core.model.SdkInstance
import core.query.QueryParams
import core.tables.AttributeCacheTable
import core.tables.BatchDataTable
import core.tables.CrashDataTable
import core.tables.CustomDeviceAttributesTable
import core.tables.DataPointsTable
import core.tables.DeviceAttributesTable
import core.tables.KeyValueTable
import core.tables.SyncedCrashTable

/**
 * Holds the two adapters and the two SDK instances; the source instance is only used to build the
 * reading mapper, while every log line goes through the target instance's logger.
 */
internal class DatabaseMigrationHelper(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter,
) {

    private val tag = "Core_DatabaseMigrationHelper"

    /**
     * Reads source rows; payload columns pass through PayloadCipher.decrypt under the unencrypted
     * instance.
     */
    private val unencryptedMapper = EntityMapper(context, unencryptedSdkInstance)

    /**
     * Writes target rows; payload columns pass through PayloadCipher.encrypt under the encrypted
     * instance, so the pair of mappers performs the re-encoding.
     */
    private val encryptedMapper = EntityMapper(context, encryptedSdkInstance)

    /**
     * Runs a query, a cursor loop and a per-row insert, with logging, inside try, catch and
     * finally; the seven other migrate methods follow the same shape for their tables.
     */
    private fun migrateAttributeCache() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.print { "$tag migrateAttributeCacheTable() : will migrate data" }

            // A null where clause selects every row, and the projection fixes the column order
            // that the mapper's positional getters rely on.
            cursor = unencryptedDbAdapter.query(
                table = "ATTRIBUTE_CACHE",
                queryParams = QueryParams(projection = AttributeCacheTable.projection(), whereClause = null)
            )

            // An empty table or a null cursor skips the loop, so nothing is inserted and the
            // completion message still logs.
            if (cursor?.moveToFirst() == true) {
                do {
                    // Each row is converted and inserted before the cursor advances, so rows
                    // already inserted stay in the target if a later row throws.
                    val attribute: AttributeEntity = unencryptedMapper.cursorToAttribute(cursor)

                    encryptedDbAdapter.insert(
                        "ATTRIBUTE_CACHE",
                        encryptedMapper.attributeToContentValues(attribute)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateAttributeCacheTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateAttributeCacheTable() : " }
        } finally {
            encryptedSdkInstance.logger.print { "$tag migrateAttributeCacheTable() : Closing cursor" }
            // Runs on success and on failure, so the source cursor is released even when the copy
            // stops part way.
            cursor?.close()
        }
    }

    /**
     * Batch rows keep their source _id, because the mapper omits _id only when it is -1.
     */
    private fun migrateBatchData() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.print { "$tag migrateBatchDataTable() : will migrate data" }

            cursor = unencryptedDbAdapter.query(
                table = "BATCH_DATA",
                queryParams = QueryParams(projection = BatchDataTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val batch: BatchEntity = unencryptedMapper.cursorToBatchEntity(cursor)

                    encryptedDbAdapter.insert(
                        "BATCH_DATA",
                        encryptedMapper.batchEntityToContentValues(batch)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateBatchDataTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateBatchDataTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Crash rows hold no field that passes through PayloadCipher in either mapper, so the trace,
     * crash id and time are copied unchanged.
     */
    private fun migrateCrashData() {
        var cursor: Cursor? = null

        try {
            encryptedSdkInstance.logger.print { "$tag migrateCrashDataTable(): migration started" }

            cursor = unencryptedDbAdapter.query(
                table = "CRASH_DATA",
                queryParams = QueryParams(projection = CrashDataTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val crash: CrashDataEntity = unencryptedMapper.cursorToCrashData(cursor)

                    encryptedDbAdapter.insert(
                        "CRASH_DATA",
                        encryptedMapper.crashDataEntityToContentValues(crash)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.print { "$tag migrateCrashDataTable(): migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateCrashDataTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /*
   * This method migrates the custom device attribute in unenecrypted db.
   * */
    private fun migrateCustomDeviceAttributes() {
        // Custom device attributes carry no _id in the values written, so the target assigns its
        // own row ids.
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.print { "$tag migrateCustomDeviceAttributesTable(): will migrate data" }

            cursor = unencryptedDbAdapter.query(
                table = "CUSTOM_DEVICE_ATTRIBUTES",
                queryParams = QueryParams(projection = CustomDeviceAttributesTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val customAttribute: CustomDeviceAttributeEntity =
                        unencryptedMapper.cursorToCustomDeviceAttribute(cursor)

                    encryptedDbAdapter.insert(
                        "CUSTOM_DEVICE_ATTRIBUTES",
                        encryptedMapper.customDeviceAttributeToContentValues(customAttribute)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateCustomDeviceAttributesTable(): migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateCustomDeviceAttributesTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /*
   * This method migrates the data points of in usage data of
   * unenecrypted db to  encrypted db.
   * */
    private fun migrateDataPoints() {
        // Data points keep their _id and gtime; only the details column is decrypted and
        // re-encrypted.
        var cursor: Cursor? = null

        try {
            encryptedSdkInstance.logger.print { "$tag migrateDataPointsTable() : will migrate data" }

            cursor = unencryptedDbAdapter.query(
                table = "DATAPOINTS",
                queryParams = QueryParams(projection = DataPointsTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val dataPoint: DataPointEntity = unencryptedMapper.cursorToDataPoint(cursor)

                    encryptedDbAdapter.insert(
                        "DATAPOINTS",
                        encryptedMapper.dataPointToContentValues(dataPoint)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateDataPointsTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateDataPointsTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * This method migrates device attributes of unencrypted db to encrypted db
     */
    private fun migrateDeviceAttributes() {
        // Reads the USERATTRIBUTES table through DeviceAttributesTable's projection; only name and
        // value move, and the value is re-encrypted.
        var cursor: Cursor? = null

        try {
            encryptedSdkInstance.logger.print { "$tag migrateDeviceAttributesTable() : will migrate data" }

            cursor = unencryptedDbAdapter.query(
                table = "USERATTRIBUTES",
                queryParams = QueryParams(projection = DeviceAttributesTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val deviceAttribute: DeviceAttribute =
                        unencryptedMapper.cursorToDeviceAttribute(cursor)

                    encryptedDbAdapter.insert(
                        "USERATTRIBUTES",
                        encryptedMapper.deviceAttributeToContentValues(deviceAttribute)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateDeviceAttributesTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateDeviceAttributesTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Key-value rows keep their _id, key and timestamp; the value column is re-encrypted.
     */
    private fun migrateKeyValueStore() {
        var cursor: Cursor? = null

        try {
            encryptedSdkInstance.logger.print { "$tag migrateKeyStoreTable() : will migrate data" }

            cursor = unencryptedDbAdapter.query(
                table = "KEY_VALUE_STORE",
                queryParams = QueryParams(projection = KeyValueTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val keyValueEntity: KeyValueEntity = unencryptedMapper.cursorToKeyValueEntity(
                        cursor
                    )

                    encryptedDbAdapter.insert(
                        "KEY_VALUE_STORE",
                        encryptedMapper.keyValueEntityToContentValues(keyValueEntity)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.print { "$tag migrateKeyStoreTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateKeyStoreTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Synced crash rows, like crash rows, are copied without any PayloadCipher step.
     */
    private fun migrateSyncedCrash() {
        var cursor: Cursor? = null

        try {
            encryptedSdkInstance.logger.print { "$tag migrateSyncedCrashTable(): migration started" }

            cursor = unencryptedDbAdapter.query(
                table = "SYNCED_CRASHES",
                queryParams = QueryParams(projection = SyncedCrashTable.projection(), whereClause = null)
            )

            if (cursor?.moveToFirst() == true) {
                do {
                    val crash: SyncedCrashEntity = unencryptedMapper.cursorToSyncedCrash(cursor)

                    encryptedDbAdapter.insert(
                        "SYNCED_CRASHES",
                        encryptedMapper.syncedCrashEntityToContentValues(crash)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.print { "$tag migrateSyncedCrashTable(): migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) { "$tag migrateSyncedCrashTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Runs the eight tables one after another on the calling thread. The source tables are neither
     * deleted nor cleared, so calling this twice inserts the rows a second time, with whatever
     * result the target's constraints give.
     */
    internal fun migrateAll() {
        migrateAttributeCache()
        migrateKeyValueStore()
        migrateDataPoints()
        migrateBatchData()
        migrateDeviceAttributes()
        migrateCrashData()
        migrateSyncedCrash()
        migrateCustomDeviceAttributes()
    }
}
