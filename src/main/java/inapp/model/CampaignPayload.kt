/*
 * Campaign payload types: the abstract base holds what every campaign has, and each subclass adds
 * what its kind needs, such as a container id or the custom payload.
 */
package inapp.model

import inapp.data.CampaignContext
import inapp.model.enums.CampaignType

/** A campaign's full payload as the payload endpoints return it. */
abstract class CampaignPayload(
    val campaignId: String,
    val campaignName: String,
    val dismissInterval: Long,
    val campaignContext: CampaignContext?,
    val inAppType: CampaignType
) {
    /**
     * Prints the subclass name with id, name and type only; the context and the dismiss interval
     * are left out of the text.
     */
    override fun toString() = "${javaClass.simpleName}(campaignId=$campaignId, campaignName=$campaignName, inAppType=$inAppType)"
}

data class Container(val id: Int)

/**
 * Its type is always NATIVE, while the self-handled payload takes its type from the caller.
 */
class NativeCampaignPayload(
    campaignId: String,
    campaignName: String,
    dismissInterval: Long,
    campaignContext: CampaignContext?,
    val primaryContainer: Container
) : CampaignPayload(campaignId, campaignName, dismissInterval, campaignContext, CampaignType.NATIVE)

/** A campaign the app draws itself from [customPayload]. */
class SelfHandledCampaignPayload(
    campaignId: String,
    campaignName: String,
    dismissInterval: Long,
    campaignContext: CampaignContext?,
    inAppType: CampaignType,
    val customPayload: String
) : CampaignPayload(campaignId, campaignName, dismissInterval, campaignContext, inAppType)
