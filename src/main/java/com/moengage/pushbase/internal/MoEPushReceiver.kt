package com.moengage.pushbase.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import notification.NotificationHelper
import notification.PushHandler

/**
 * Cancels a campaign's notification when its auto-dismiss alarm fires, and shows again a push whose
 * remind-later time has come.
 */
class MoEPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "MOE_ACTION_NOTIFICATION_AUTO_DISMISS" ->
                NotificationHelper.cancelNotification(context, intent.getStringExtra("gcm_campaign_id") ?: return)
            ACTION_SHOW_NOTIFICATION -> PushHandler.handlePush(context.applicationContext, intent.extras ?: return)
        }
    }

    companion object {
        const val ACTION_SHOW_NOTIFICATION = "MOE_ACTION_SHOW_NOTIFICATION"
    }
}
