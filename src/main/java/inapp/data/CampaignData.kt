/*
 * Data classes for what the self-handled listeners receive: each CampaignData bundles a campaign's
 * path, its account and its payload with dismiss interval and display rules.
 */
package inapp.data

import app.account.AccountMeta
import inapp.model.campaign.DisplayRules

data class CampaignPath(val campaignId: String, val campaignName: String, val campaignContext: CampaignContext?)

data class SelfHandledData(val payload: String, val dismissInterval: Long, val displayRules: DisplayRules)

/** One self-handled campaign handed to the app. */
data class CampaignData(val campaignPath: CampaignPath, val accountMeta: AccountMeta, val selfHandledData: SelfHandledData)

data class CampaignsAvailable(val accountMeta: AccountMeta, val campaigns: List<CampaignData>)
