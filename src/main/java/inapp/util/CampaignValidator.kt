/*
 * Checks one synced campaign against the current time, screen, contexts and orientation, and
 * against the global and per-campaign show limits, returning a ValidationResult.
 */
package inapp.util

import android.content.Context
import core.model.DeviceType
import core.model.SdkInstance
import inapp.model.campaign.Campaign
import inapp.model.enums.ValidationResult
import inapp.repository.GlobalState

/** Decides whether a synced campaign may show now. */
internal class CampaignValidator(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_CampaignValidator"

    /** The first rule the campaign breaks, in this order, or SUCCESS. Delays are in seconds. */
    fun evaluateCampaign(
        campaign: Campaign,
        currentContexts: Set<String>,
        currentActivity: String,
        globalState: GlobalState,
        deviceOrientation: Int,
        deviceType: DeviceType,
        context: Context
    ): ValidationResult {
        val meta = campaign.campaignMeta
        val rules = meta.displayControl.displayRules
        val now = globalState.currentTime
        // The first true branch wins, so a campaign that is both expired and on the wrong screen
        // reports EXPIRED.
        val result = when {
            // The test is strictly less than, so a campaign expiring at exactly now still passes.
            meta.expiryTime < now -> ValidationResult.EXPIRED
            !isSupportedOrientation(deviceOrientation, meta.supportedOrientations) -> ValidationResult.INVALID_ORIENTATION
            rules.screenName != null && rules.screenName != currentActivity -> ValidationResult.INVALID_SCREEN
            !isCampaignValidInContext(sdkInstance, currentContexts, rules.contexts) -> ValidationResult.INVALID_CONTEXT
            // Seconds become ms: a last show at 1_000_000 with a delay of 60 blocks until now
            // reaches 1_060_000.
            globalState.lastShowTime + globalState.globalDelay * 1000 > now -> ValidationResult.GLOBAL_DELAY
            // With maxCount 3, the third show makes showCount 3 and blocks a fourth.
            meta.displayControl.maxCount > 0 && campaign.campaignState.showCount >= meta.displayControl.maxCount -> ValidationResult.MAX_COUNT
            // A never-shown campaign has lastShowTime 0, so this check passes.
            campaign.campaignState.lastShowTime + meta.displayControl.minimumDelay * 1000 > now -> ValidationResult.CAMPAIGN_DELAY
            else -> ValidationResult.SUCCESS
        }
        sdkInstance.logger.log { "$tag evaluateCampaign() : ${meta.campaignId} on $deviceType -> $result" }
        return result
    }
}
