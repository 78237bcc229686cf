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
    val totalShowCount: Long
)

/**
 * The stats view of a CampaignState: displayed = first delivered, viewed = first seen. No click
 * time is kept on the device, so none is sent.
 */
class CardStats(private val state: CampaignState) {
    fun displayTime() = state.firstDelivered
    fun viewTime() = state.firstSeen
    fun clickTime() = -1L
    fun isClicked() = state.isClicked
}
