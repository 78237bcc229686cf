package cards.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One card's stats as sent to the server; null means not set.
 */
@Serializable
data class CardStatsUpdate(
    @SerialName("campaign_id") val campaignId: String,
    @SerialName("viewed") val viewed: Long?,
    @SerialName("impression") val impression: Long?,
    @SerialName("open_time") val openTime: Long?,
    @SerialName("clicked") val clicked: Boolean?
)
