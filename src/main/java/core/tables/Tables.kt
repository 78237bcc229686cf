/*
 * Column-name arrays for each core table, in the same column order as its CREATE statement, for
 * callers to pass as query projections.
 */
package core.tables

// Column lists in the order EntityMapper reads them by position.

internal object AttributeCacheTable {
    /**
     * Every call returns a new array, so a caller can change it without affecting any other
     * caller.
     */
    fun projection() = arrayOf("_id", "name", "value", "last_tracked_time", "datatype", "attribute_level")
}

internal object BatchDataTable {
    fun projection() = arrayOf("_id", "batch_data", "retry_count", "retry_reason")
}

internal object CrashDataTable {
    fun projection() = arrayOf("_id", "crash_id", "crash_time", "trace")
}

internal object CustomDeviceAttributesTable {
    fun projection() = arrayOf("_id", "name", "value", "tracked_time", "datatype", "sync_status")
}

internal object DataPointsTable {
    fun projection() = arrayOf("_id", "gtime", "details")
}

internal object DeviceAttributesTable {
    /**
     * These columns are those of the USERATTRIBUTES table.
     */
    fun projection() = arrayOf("_id", "attribute_name", "attribute_value")
}

internal object KeyValueTable {
    fun projection() = arrayOf("_id", "key", "value", "timestamp")
}

internal object SyncedCrashTable {
    fun projection() = arrayOf("_id", "trace", "synced_time")
}
