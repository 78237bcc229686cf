package cards.model

/**
 * Minimum time between syncs, in milliseconds, per sync type.
 */
data class SyncInterval(
    private val appOpen: Long,
    private val inboxOpen: Long,
    private val pullToRefresh: Long,
    private val immediate: Long
) {
    fun appOpen() = appOpen
    fun inboxOpen() = inboxOpen
    fun pullToRefresh() = pullToRefresh
    fun immediate() = immediate
}
