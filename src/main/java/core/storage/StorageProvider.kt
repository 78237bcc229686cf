/*
 * Opens and caches one SQLite database per SdkInstance and moves data from the plain file to the
 * encrypted one. getDbAdapter and getKeyValueStore each build their object once per instance under
 * this object's lock; the key-value store reuses that instance's DbAdapter. migrateIfRequired
 * builds an unencrypted twin of the instance and empties the encrypted file. It then copies the
 * core and module tables into the encrypted file, and finally closes and deletes the plain one.
 */
package core.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import config.InitConfig
import config.StorageSecurityConfig
import core.ModuleManager
import core.adapter.DbAdapter
import core.logger.Logger
import core.model.SdkInstance

/**
 * One SQLite database per SdkInstance: the unencrypted and the encrypted storage of an app are
 * separate files, so both can be open during a migration.
 */
internal object StorageProvider {

    private const val tag = "Core_StorageProvider"
    /**
     * onUpgrade only reruns the IF NOT EXISTS creates, so raising this version adds new tables but
     * never alters the columns of existing ones.
     */
    private const val DATABASE_VERSION = 1

    // Every table of an instance's database; columns as the mappers and projections read them.
    private val createStatements = listOf(
        "CREATE TABLE IF NOT EXISTS ATTRIBUTE_CACHE (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, last_tracked_time INTEGER, datatype TEXT, attribute_level TEXT)",
        "CREATE TABLE IF NOT EXISTS BATCH_DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_data TEXT, retry_count INTEGER DEFAULT 0, retry_reason TEXT)",
        "CREATE TABLE IF NOT EXISTS CRASH_DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, crash_id TEXT, crash_time INTEGER, trace TEXT)",
        "CREATE TABLE IF NOT EXISTS CUSTOM_DEVICE_ATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, tracked_time INTEGER, datatype TEXT, sync_status INTEGER)",
        "CREATE TABLE IF NOT EXISTS DATAPOINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, gtime INTEGER, details TEXT)",
        "CREATE TABLE IF NOT EXISTS USERATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, attribute_name TEXT, attribute_value TEXT)",
        "CREATE TABLE IF NOT EXISTS KEY_VALUE_STORE (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, timestamp INTEGER)",
        "CREATE TABLE IF NOT EXISTS SYNCED_CRASHES (_id INTEGER PRIMARY KEY AUTOINCREMENT, trace TEXT, synced_time INTEGER)",
        "CREATE TABLE IF NOT EXISTS CARDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id TEXT, category TEXT, campaign_state TEXT, visibility_status TEXT, last_updated_time INTEGER, campaign_payload TEXT, is_pinned INTEGER, deletion_time INTEGER, is_new_card INTEGER, is_deleted INTEGER, priority INTEGER)",
        "CREATE TABLE IF NOT EXISTS INAPP_V3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, status TEXT, template_type TEXT, priority INTEGER, show_count INTEGER, last_show_time INTEGER, last_updated_time INTEGER, campaign_meta TEXT)",
        "CREATE TABLE IF NOT EXISTS INAPP_STATS (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, request_id TEXT, version INTEGER, payload TEXT)",
    )

    /**
     * SdkInstance is a plain class, so these maps are keyed by object identity. A second instance
     * for the same app gets its own adapter, which the migration relies on.
     */
    private val dbAdapters = HashMap<SdkInstance, DbAdapter>()
    private val keyValueStores = HashMap<SdkInstance, KeyValueStore>()

    @Synchronized
    fun getDbAdapter(context: Context, sdkInstance: SdkInstance): DbAdapter =
        dbAdapters.getOrPut(sdkInstance) {
            // The application context is used so the cached helper never holds on to an Activity.
            DbAdapter(DatabaseHelper(context.applicationContext, databaseName(sdkInstance)), sdkInstance)
        }

    @Synchronized
    fun getKeyValueStore(context: Context, sdkInstance: SdkInstance): KeyValueStore =
        keyValueStores.getOrPut(sdkInstance) {
            // Calling getDbAdapter from here is fine: the JVM monitor is reentrant and this thread
            // already holds it.
            KeyValueStore(context.applicationContext, getDbAdapter(context, sdkInstance), sdkInstance)
        }

    /**
     * With storage encryption on and an unencrypted database of the app present, copies its data
     * into the encrypted database (core tables, then each module's) and drops it. The app calls
     * this once at start, before the storage is used.
     */
    fun migrateIfRequired(context: Context, sdkInstance: SdkInstance) {
        try {
            // Returns early unless encryption is on and the plain file still exists, so starts
            // after a completed migration do nothing.
            if (!isMigrationPending(context, sdkInstance)) return
            val config = sdkInstance.initConfig
            // The twin differs only in its storage security config, so databaseName resolves
            // differently for it. The settings object is shared with the original instance, not
            // copied.
            val unencryptedSdkInstance = SdkInstance(
                InitConfig(
                    config.appId, config.dataCenter, config.dataCenterConfig,
                    StorageSecurityConfig.createDefault(), config.trackingOptOut, config.push, config.isDebug
                ),
                sdkInstance.settings
            )
            val unencryptedName = databaseName(unencryptedSdkInstance)
            sdkInstance.logger.log { "$tag migrateIfRequired() : moving $unencryptedName into encrypted storage" }
            // Opened through the cache so the module migration code receives this same adapter; it
            // is removed from the cache again after the copy.
            val unencryptedDbAdapter = getDbAdapter(context, unencryptedSdkInstance)
            // An encrypted database left from an earlier run is replaced, not merged into.
            synchronized(this) { dbAdapters.remove(sdkInstance) }?.close()
            // Deleting the file makes the copy start from empty tables; the getDbAdapter call
            // below recreates them through onCreate.
            context.deleteDatabase(databaseName(sdkInstance))
            val encryptedDbAdapter = getDbAdapter(context, sdkInstance)
            DatabaseMigrationHelper(
                context, unencryptedSdkInstance, sdkInstance, unencryptedDbAdapter, encryptedDbAdapter
            ).migrateAll()
            // Runs after the core copy. If a module throws here, the deletion below is skipped,
            // and the plain file stays for the next start to retry from scratch.
            ModuleManager.campaignManagers().forEach {
                it.onDatabaseMigration(context, unencryptedSdkInstance, sdkInstance, unencryptedDbAdapter, encryptedDbAdapter)
            }
            // Removed from the cache before closing, so no caller can pick up an adapter that is
            // already closed.
            synchronized(this) { dbAdapters.remove(unencryptedSdkInstance) }
            unencryptedDbAdapter.close()
            // Deleting the plain file is what clears the pending state that isMigrationPending
            // checks.
            context.deleteDatabase(unencryptedName)
            sdkInstance.logger.log { "$tag migrateIfRequired() : completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag migrateIfRequired() : " }
        }
    }

    /**
     * Encryption is on and the app's unencrypted database is still there.
     */
    fun isMigrationPending(context: Context, sdkInstance: SdkInstance): Boolean =
        isEncrypted(sdkInstance) && context.getDatabasePath("SdkStorage_${sdkInstance.initConfig.appId}").exists()

    private fun isEncrypted(sdkInstance: SdkInstance) =
        sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled

    /**
     * For example, app id abc gives SdkStorage_abc, or SdkStorage_abc_encrypted with encryption
     * on. isMigrationPending builds the first form itself.
     */
    private fun databaseName(sdkInstance: SdkInstance) =
        "SdkStorage_${sdkInstance.initConfig.appId}" + if (isEncrypted(sdkInstance)) "_encrypted" else ""

    private class DatabaseHelper(context: Context, name: String) :
        SQLiteOpenHelper(context, name, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) = createStatements.forEach { db.execSQL(it) }

        /**
         * The creates are IF NOT EXISTS, so rerunning them on upgrade only adds missing tables and
         * keeps existing rows.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
    }
}
