/*
 * Stores a string value per key in the KEY_VALUE_STORE table through a DbAdapter. put first looks
 * the key up with get, then updates the row found or inserts a new one, always stamping the
 * current time. Values go through EntityMapper, so they are encrypted on write and decrypted on
 * read with this store's SDK instance. Most failures are logged and swallowed rather than thrown.
 */
package core.storage

import android.content.Context
import android.database.Cursor
import core.adapter.DbAdapter
import core.entity.KeyValueEntity
import core.logger.Logger
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.tables.KeyValueTable
import utils.TimeUtils

/**
 * The adapter and SDK instance are public properties, while the mapper is built from the same
 * instance.
 */
internal class KeyValueStore(
    context: Context,
    val dbAdapter: DbAdapter,
    val sdkInstance: SdkInstance
) {
    private val tag = "Core_KeyValueStore"
    private val mapper = EntityMapper(context, sdkInstance)

    /**
     * Any value is stored as its toString() text; for example put("count", 3) stores "3", and get
     * returns that text, not the number.
     */
    fun put(key: String, value: Any) {
        try {
            // put depends on get returning null when the key is absent; get also returns null when
            // its query throws, and in that case put takes the insert branch.
            val entity: KeyValueEntity? = get(key)

            if (entity != null) { // entity available update it
                // Reuses the found id and replaces the value and timestamp; the key is matched
                // again in update.
                val updatedEntity = KeyValueEntity(
                    id = entity.id,
                    key = key,
                    value = value.toString(),
                    timestamp = TimeUtils.now()
                )

                update(updatedEntity)
            } else { // entity not available create a new one and insert it
                insert(key, value)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) {
                "$tag put() : "
            }
        }
    }

    /**
     * This runs outside any try, so an adapter exception here reaches the caller, unlike put and
     * get.
     */
    fun delete(key: String) {
        dbAdapter.delete(
            "KEY_VALUE_STORE",
            WhereClause(whereClause = "key = ?", whereArgs = arrayOf(key))
        )
    }

    /**
     * Returns the first row whose key matches; if several rows share the key, only the first one
     * the cursor yields is used.
     */
    fun get(key: String): KeyValueEntity? {
        var cursor: Cursor? = null
        try {
            cursor = dbAdapter.query(
                table = "KEY_VALUE_STORE",
                queryParams = QueryParams(
                    projection = KeyValueTable.projection(),
                    whereClause = WhereClause(
                        whereClause = "key = ? ", whereArgs = arrayOf(key)
                    )
                )
            )

            // A missing key or a null cursor falls through to null.
            if (cursor?.moveToFirst() == true) {
                return mapper.cursorToKeyValueEntity(cursor)
            }

            return null
        } catch (e: Throwable) {
            sdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) {
                "$tag get() : "
            }
        } finally {
            cursor?.close()
        }

        // Reached only after an exception has been logged.
        return null
    }

    private fun insert(key: String, value: Any) {
        try {
            // An id of -1 makes the mapper leave out _id, so the insert does not set it.
            val keyValueEntity = KeyValueEntity(
                id = -1,
                key = key,
                value = value.toString(),
                timestamp = TimeUtils.now()
            )
            dbAdapter.insert(
                "KEY_VALUE_STORE",
                mapper.keyValueEntityToContentValues(keyValueEntity)
            )
        } catch (e: Throwable) {
            sdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) {
                "$tag insert() : "
            }
        }
    }

    private fun update(keyValueEntity: KeyValueEntity) {
        try {
            // Matches on key rather than id, and the values include the existing _id, so every row
            // with that key is overwritten.
            dbAdapter.update(
                "KEY_VALUE_STORE",
                mapper.keyValueEntityToContentValues(keyValueEntity),
                WhereClause(
                    whereClause = "key = ? ", whereArgs = arrayOf(keyValueEntity.key)
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.print(Logger.LOG_LEVEL_ERROR, e) {
                "$tag update() : "
            }
        }
    }
}
