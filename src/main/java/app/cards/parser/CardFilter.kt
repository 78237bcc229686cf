package app.cards.parser

import cards.model.CardEntity2
import core.logger.Logger
import java.util.Calendar

/**
 * Decides which cards may show now and whether a sync is due.
 */
internal class CardFilter(private val logger: Logger) {

    private val tag = "CardsCore_CardFilter"

    /**
     * Due once the interval has passed since the last successful sync; a due check is recorded in
     * syncTimes.
     */
    fun isSyncDue(syncTimes: MutableList<Long>, interval: Long, lastSyncTime: Long, now: Long): Boolean {
        val isDue = now - lastSyncTime >= interval
        if (isDue) syncTimes.add(now)
        logger.log { "$tag isSyncDue() : $isDue, interval: $interval, last sync: $lastSyncTime" }
        return isDue
    }

    fun filterActive(cards: List<CardEntity2>, now: Long): List<CardEntity2> = cards.filter { isActive(it, now) }

    /**
     * Active: not past its deletion time, shown fewer times than its limit and inside its daily
     * show-time window.
     */
    fun isActive(card: CardEntity2, now: Long): Boolean {
        val controls = card.displayControls
        if (card.deletionTime > 0 && now >= card.deletionTime) return false
        if (controls.maxTimesToShow != -1L && card.campaignState.totalShowCount >= controls.maxTimesToShow) return false
        val showTime = controls.showTime
        if (showTime.startTime.isEmpty() || showTime.endTime.isEmpty()) return true
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val start = minutesOfDay(showTime.startTime)
        val end = minutesOfDay(showTime.endTime)
        return if (start <= end) minute in start..end else minute >= start || minute <= end
    }

    private fun minutesOfDay(time: String): Int = time.split(":").let { it[0].trim().toInt() * 60 + it[1].trim().toInt() }
}
