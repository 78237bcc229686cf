package cards.state

/**
 * A card's interaction state on this device, stored as JSON in the campaign_state column.
 * showCount counts this device's shows; totalShowCount adds the counts other ids reported.
 */
data class CampaignState(
    val showCount: Long,
    val isClicked: Boolean,
    val firstSeen: Long,
    val firstDelivered: Long,
    val totalShowCount: Long,
    val clickTime: Long = -1L
)

/**
 * The stats view of a CampaignState: displayed = first delivered, viewed = first seen, click time
 * -1 until clicked.
 */
class CardStats(private val state: CampaignState) {
    fun displayTime() = state.firstDelivered
    fun viewTime() = state.firstSeen
    fun clickTime() = state.clickTime
    fun isClicked() = state.isClicked
}
