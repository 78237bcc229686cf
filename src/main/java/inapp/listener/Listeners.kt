package inapp.listener

import android.content.Context
import inapp.data.CampaignData
import inapp.data.CampaignsAvailable
import inapp.model.InAppMessageData

/** Answers a self-handled request; null when no campaign can be shown. */
fun interface SelfHandledListener {
    fun onCampaignAvailable(data: CampaignData?)
}

fun interface SelfHandledInAppsListener {
    fun onCampaignsAvailable(data: CampaignsAvailable?)
}

/** Told when an in-app is shown. */
fun interface InAppListener {
    fun onShown(data: InAppMessageData)
}

/** A request for the self-handled in-app, answered to the listener set with setSelfHandledListener. */
class InAppDataRequest(val context: Context)
