/*
 * Wraps the shown campaign's payload for InAppListener.onShown.
 */
package inapp.model

data class InAppMessageData(val campaign: CampaignPayload)
