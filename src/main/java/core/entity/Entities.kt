/*
 * Holds immutable row models for the core tables, one data class per table. Since every field is a
 * val, a row changes only through copy(). Equality covers every field, including the id, so an
 * unsaved row with id -1 never equals its stored counterpart.
 */
package core.entity

import core.attribute.AttributeLevel

// Row models of the core tables; an id of -1 marks a row not stored yet.

internal data class AttributeEntity(val name: String, val value: String, val lastTrackedTime: Long, val dataType: String, val attributeLevel: AttributeLevel)

internal data class BatchEntity(val id: Long, val batchData: String, val retryCount: Int, val retryReason: String)

/**
 * Crash rows use Int ids, where most other tables here use Long.
 */
internal data class CrashDataEntity(val id: Int, val crashId: String, val crashTime: Long, val trace: String)

internal data class CustomDeviceAttributeEntity(val name: String, val value: String, val dataType: String, val trackedTime: Long, val syncStatus: Int)

internal data class DataPointEntity(val id: Long, val gtime: Long, val details: String)

internal data class InboxEntity(val id: Long, val msg: String, val gtime: Long, val msgClicked: Int, val msgTtl: Long, val msgTag: String, val campaignId: String)

internal data class KeyValueEntity(val id: Long, val key: String, val value: String, val timestamp: Long)

internal data class SyncedCrashEntity(val id: Int, val trace: String, val syncedTime: Long)
