/*
 * Covers the local storage layer: key-value store behaviour, per-app payload encryption and the
 * migration from a plain database to an encrypted one. Instances for one app id differ only in the
 * encryption flag, representing the app before and after the switch. The helpers read raw rows
 * through the database adapter, so tests see both decoded values and what sits on disk. The
 * migration check snapshots every table through its mapper before and after and compares the two.
 */
package core.storage

import android.database.Cursor
import app.cards.storage.CardProjection
import app.cards.storage.MarshallingHelper
import cards.model.CardEntity
import cards.state.CampaignState
import cards.state.CardStatus
import config.InitConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import core.SdkInstanceManager
import core.attribute.AttributeLevel
import core.entity.AttributeEntity
import core.entity.BatchEntity
import core.entity.CrashDataEntity
import core.entity.CustomDeviceAttributeEntity
import core.entity.DataPointEntity
import core.entity.SyncedCrashEntity
import core.model.DeviceAttribute
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.security.PayloadCipher
import core.tables.AttributeCacheTable
import core.tables.BatchDataTable
import core.tables.CrashDataTable
import core.tables.CustomDeviceAttributesTable
import core.tables.DataPointsTable
import core.tables.DeviceAttributesTable
import core.tables.KeyValueTable
import core.tables.SyncedCrashTable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class StorageTest : BackendTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh instance where only the storage encryption flag is chosen; two calls with the
     * same app id and flag reach the same stored data.
     */
    private fun instance(appId: String, encrypted: Boolean) =
        SdkInstance(InitConfig(appId, storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(encrypted))))

    /**
     * Runs one query with the given projection and optional where clause and maps each row with
     * read; use closes the cursor once the list is built.
     */
    private fun <T> rows(sdk: SdkInstance, table: String, projection: Array<String>, where: WhereClause? = null, read: (Cursor) -> T) =
        StorageProvider.getDbAdapter(app, sdk).query(table, QueryParams(projection, where))!!
            .use { c -> generateSequence { if (c.moveToNext()) read(c) else null }.toList() }

    /**
     * Reads the value column directly, skipping the store's decoding, so encrypted rows come back
     * as stored; single() fails unless exactly one row matches.
     */
    private fun rawValue(sdk: SdkInstance, key: String) =
        rows(sdk, "KEY_VALUE_STORE", arrayOf("value"), WhereClause("key = ?", arrayOf(key))) { it.getString(0) }.single()

    /**
     * put on an existing key updates the row in place: the id is unchanged, the value is replaced
     * even by one of another type, and one row remains.
     */
    @Test
    fun keyValueStoreInsertsThenUpdatesSameKeyReadsAndDeletes() {
        val store = StorageProvider.getKeyValueStore(app, SdkInstanceManager.getInstanceForApp("CALSARO_APP_1")!!)
        assertNull(store.get("count"))
        store.put("count", 1)
        val first = store.get("count")!!
        store.put("count", "two")
        val second = store.get("count")!!
        // An unchanged id shows the second put updated rather than inserted.
        assertEquals(first.id, second.id)
        assertEquals("two", second.value)
        // Counts rows for the key to confirm there is no duplicate.
        assertEquals(1, rows(store.sdkInstance, "KEY_VALUE_STORE", arrayOf("_id"), WhereClause("key = ?", arrayOf("count"))) { 0 }.size)
        store.delete("count")
        assertNull(store.get("count"))
    }

    /**
     * With encryption off the stored value is plaintext. With it on, the stored text differs, the
     * store decodes it back, and a separately built instance for the same app decrypts it too, so
     * the key follows the app id rather than the instance object.
     */
    @Test
    fun cipherEncryptsOnlyWhenOnAndKeepsOneKeyPerApp() {
        val plain = instance("CIPHER_APP", false)
        val encrypted = instance("CIPHER_APP", true)
        StorageProvider.getKeyValueStore(app, plain).put("k", "secret")
        assertEquals("secret", rawValue(plain, "k"))
        StorageProvider.getKeyValueStore(app, encrypted).put("k", "secret")
        assertNotEquals("secret", rawValue(encrypted, "k"))
        assertEquals("secret", StorageProvider.getKeyValueStore(app, encrypted).get("k")!!.value)
        assertEquals("secret", PayloadCipher.decrypt(app, instance("CIPHER_APP", true), rawValue(encrypted, "k")))
    }

    /**
     * Reads one list per table, mapped to entities so before and after compare with equals. Device
     * attributes and cards are compared by their string form.
     */
    private fun snapshot(sdk: SdkInstance): List<List<Any>> {
        val m = EntityMapper(app, sdk)
        val cards = MarshallingHelper(app, sdk)
        // The table order is fixed, so list equality pairs each table with itself.
        return listOf(
            rows(sdk, "ATTRIBUTE_CACHE", AttributeCacheTable.projection(), read = m::cursorToAttribute),
            rows(sdk, "BATCH_DATA", BatchDataTable.projection(), read = m::cursorToBatchEntity),
            rows(sdk, "CRASH_DATA", CrashDataTable.projection(), read = m::cursorToCrashData),
            rows(sdk, "CUSTOM_DEVICE_ATTRIBUTES", CustomDeviceAttributesTable.projection(), read = m::cursorToCustomDeviceAttribute),
            rows(sdk, "DATAPOINTS", DataPointsTable.projection(), read = m::cursorToDataPoint),
            rows(sdk, "USERATTRIBUTES", DeviceAttributesTable.projection()) { m.cursorToDeviceAttribute(it).toString() },
            rows(sdk, "KEY_VALUE_STORE", KeyValueTable.projection(), read = m::cursorToKeyValueEntity),
            rows(sdk, "SYNCED_CRASHES", SyncedCrashTable.projection(), read = m::cursorToSyncedCrash),
            rows(sdk, "CARDS", CardProjection.projection()) { cards.cursorToCard(it)!!.toString() }
        )
    }

    /**
     * Seeds one row in each of the nine tables of the plain database and migrates to the encrypted
     * instance. It then expects identical decoded rows, the plain database file deleted, and data
     * point details no longer plaintext on disk.
     */
    @Test
    fun turningEncryptionOnMovesEveryTableIncludingCards() {
        val plain = instance("MIG_APP", false)
        val db = StorageProvider.getDbAdapter(app, plain)
        val m = EntityMapper(app, plain)
        db.insert("ATTRIBUTE_CACHE", m.attributeToContentValues(AttributeEntity("plan", "gold", 1, "string", AttributeLevel.PROJECT)))
        db.insert("BATCH_DATA", m.batchEntityToContentValues(BatchEntity(-1, "{\"b\":1}", 1, "[]")))
        db.insert("CRASH_DATA", m.crashDataEntityToContentValues(CrashDataEntity(-1, "c1", 2, "trace")))
        db.insert("CUSTOM_DEVICE_ATTRIBUTES", m.customDeviceAttributeToContentValues(CustomDeviceAttributeEntity("n", "v", "string", 3, 0)))
        db.insert("DATAPOINTS", m.dataPointToContentValues(DataPointEntity(-1, 4, "{\"e\":1}")))
        db.insert("USERATTRIBUTES", m.deviceAttributeToContentValues(DeviceAttribute("os", "android")))
        StorageProvider.getKeyValueStore(app, plain).put("k", "v")
        db.insert("SYNCED_CRASHES", m.syncedCrashEntityToContentValues(SyncedCrashEntity(-1, "trace", 5)))
        val card = CardEntity(-1, "card-1", CardStatus.SHOW, "promo", 6, JSONObject("{\"t\":\"hi\"}"), true,
            CampaignState(1, false, 7, 8, 1), 9, true, false, 2)
        db.insert("CARDS", MarshallingHelper(app, plain).cardToValues(card))
        val before = snapshot(plain)
        // One row per table rules out a table read as empty on both sides.
        assertTrue(before.all { it.size == 1 })

        val encrypted = instance("MIG_APP", true)
        // Migration runs because the encrypted instance is given while plain data exists.
        StorageProvider.migrateIfRequired(app, encrypted)

        assertEquals(before, snapshot(encrypted))
        // The plain database file is deleted after the move.
        assertFalse(app.getDatabasePath("SdkStorage_MIG_APP").exists())
        // The raw details differ from what was inserted, so the row is stored encrypted.
        assertNotEquals("{\"e\":1}", rows(encrypted, "DATAPOINTS", arrayOf("details")) { it.getString(0) }.single())
    }

    /**
     * An encrypted database already present is replaced by the migrated plain data: afterwards the
     * value is the one written to the plain store, not the earlier encrypted one.
     */
    @Test
    fun migrationReplacesAnEncryptedDatabaseLeftFromAnEarlierRun() {
        val encrypted = instance("REMIG_APP", true)
        StorageProvider.getKeyValueStore(app, encrypted).put("user", "earlier")
        StorageProvider.getKeyValueStore(app, instance("REMIG_APP", false)).put("user", "newer")
        StorageProvider.migrateIfRequired(app, encrypted)
        assertEquals("newer", PayloadCipher.decrypt(app, encrypted, rawValue(encrypted, "user")))
    }
}
