package cards.model

/**
 * The server's record of the user's activity on a card; showCounts by unique id.
 */
data class UserActivity(val showCounts: Map<String, Long>, val isClicked: Boolean, val firstSeen: Long, val firstDelivered: Long)
