package model

/**
 * How long and how often a card is shown; -1 means not set.
 */
data class DisplayControls(
    val expireAt: Long,
    val expireAfterSeen: Long,
    val expireAfterDelivered: Long,
    val maxTimesToShow: Long,
    val isPin: Boolean,
    val showTime: ShowTime
)
