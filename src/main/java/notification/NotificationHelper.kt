/*
 * Shared helpers for showing pushes: the default channel, the click and remind-later intents aimed
 * at PushActionActivity, and cancellation by campaign. Every notification uses the same id, so
 * notify and cancel tell campaigns apart only by tag.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.moengage.pushbase.internal.PushActionActivity

object NotificationHelper {

    const val DEFAULT_CHANNEL_ID = "moe_default_channel"

    /**
     * Id of every campaign's notification; the campaign id is its tag.
     */
    const val NOTIFICATION_ID = 1

    /**
     * Android versions below O have no channels, so every channel counts as existing there.
     */
    fun notificationChannelExists(context: Context, channelId: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            notificationManager(context).getNotificationChannel(channelId) != null

    fun createDefaultChannel(context: Context) {
        // This check makes the call idempotent, and below O it is always true, so a
        // NotificationChannel is only ever built on O and later.
        if (notificationChannelExists(context, DEFAULT_CHANNEL_ID)) return
        notificationManager(context).createNotificationChannel(
            NotificationChannel(DEFAULT_CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * The two intents differ only by action. Both carry the whole push Bundle as extras.
     */
    fun createActionIntent(context: Context, payload: Bundle): Intent =
        Intent(context, PushActionActivity::class.java).setAction(ACTION_CLICK).putExtras(payload)

    fun createRemindLaterIntent(context: Context, payload: Bundle): Intent =
        Intent(context, PushActionActivity::class.java).setAction(ACTION_REMIND_LATER).putExtras(payload)

    /**
     * Cancels only the notification posted with this campaign id as its tag.
     */
    fun cancelNotification(context: Context, campaignId: String) =
        notificationManager(context).cancel(campaignId, NOTIFICATION_ID)

    fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    const val ACTION_CLICK = "MOE_ACTION_CLICK"
    const val ACTION_REMIND_LATER = "MOE_ACTION_REMIND_LATER"
}
