package helpers

import core.model.SdkInstance
import java.util.Collections
import java.util.WeakHashMap

/**
 * Per-instance in-memory state of the cards module for this process: the sync due checks that
 * passed and the card ids waiting for a stats or deletion flush.
 */
internal object CardPrefs {

    private val caches = WeakHashMap<SdkInstance, CardsCache>()

    @Synchronized
    fun getCache(sdkInstance: SdkInstance): CardsCache = caches.getOrPut(sdkInstance) { CardsCache() }
}

internal class CardsCache {
    private val syncTimes: MutableList<Long> = Collections.synchronizedList(mutableListOf())
    private val pendingStatsIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private val pendingDeletedIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    fun syncTimes() = syncTimes
    fun pendingStatsIds() = pendingStatsIds
    fun pendingDeletedIds() = pendingDeletedIds
}
