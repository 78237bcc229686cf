package core.adapter

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import core.logger.Logger
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause

/**
 * The one way into an instance's SQLite database.
 */
class DbAdapter(private val openHelper: SQLiteOpenHelper, private val sdkInstance: SdkInstance) {

    private val tag = "Core_DbAdapter"

    fun query(table: String, queryParams: QueryParams): Cursor? =
        try {
            openHelper.readableDatabase.query(
                table,
                queryParams.projection,
                queryParams.whereClause?.whereClause,
                queryParams.whereClause?.whereArgs,
                null,
                null,
                queryParams.orderBy,
                if (queryParams.limit > 0) queryParams.limit.toString() else null
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag query() : $table" }
            null
        }

    fun insert(table: String, contentValues: ContentValues): Long =
        try {
            openHelper.writableDatabase.insert(table, null, contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag insert() : $table" }
            -1
        }

    /**
     * All rows in one transaction; nothing is kept when one fails.
     */
    fun insert(table: String, values: List<ContentValues>) {
        val database = openHelper.writableDatabase
        try {
            database.beginTransaction()
            values.forEach { database.insertOrThrow(table, null, it) }
            database.setTransactionSuccessful()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag insert() : bulk $table" }
        } finally {
            database.endTransaction()
        }
    }

    fun update(table: String, values: ContentValues, whereClause: WhereClause?): Int =
        try {
            openHelper.writableDatabase.update(
                table, values, whereClause?.whereClause, whereClause?.whereArgs
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag update() : $table" }
            -1
        }

    fun delete(table: String, whereClause: WhereClause?): Int =
        try {
            openHelper.writableDatabase.delete(
                table, whereClause?.whereClause, whereClause?.whereArgs
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag delete() : $table" }
            -1
        }

    fun close() = openHelper.close()
}
