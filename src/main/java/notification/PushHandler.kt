/*
 * Turns a push Bundle into a shown notification. handlePush picks the SDK instance and queues a
 * SHOW_PUSH task. The task ensures the default channel exists, parses the Bundle into a
 * NotificationPayload, and builds the notification through NotificationBuilder. The notification
 * is posted with the campaign id as tag. A push with a group key also posts a second notification
 * tagged by that key. Any failure inside the task is logged and nothing more is shown.
 */
package notification

import android.content.Context
import android.os.Bundle
import core.SdkInstanceManager
import core.logger.Logger
import core.model.SdkInstance
import executor.Task
import org.json.JSONArray
import payload.ActionButton
import payload.AddOnFeatures
import payload.NotificationPayload
import payload.NotificationText

/**
 * The SDK's push entry: a messaging service hands over the push's data as a Bundle.
 */
object PushHandler {

    private const val tag = "PushBase_PushHandler"

    /**
     * Shows the push for the instance its `moe_app_id` names (the default instance when absent), on
     * that instance's worker.
     */
    fun handlePush(context: Context, payload: Bundle) {
        val sdkInstance = SdkInstanceManager.getInstanceForWorkspace(payload.getString("moe_app_id"))
        // With no matching instance the push is logged and dropped.
        if (sdkInstance == null) {
            Logger.print(Logger.LOG_LEVEL_ERROR) { "$tag handlePush() : no SDK instance for the push" }
            return
        }
        sdkInstance.taskHandler.submit(Task("SHOW_PUSH", false) { showNotification(context, sdkInstance, payload) })
    }

    private fun showNotification(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        try {
            // The channel is created before posting, so a push without gcm_channel_id still has a
            // channel on Android O and later.
            NotificationHelper.createDefaultChannel(context)
            val notificationPayload = parsePayload(payload)
            val notificationBuilder = NotificationBuilder(context, sdkInstance, notificationPayload)
            val builder = notificationBuilder.buildBuilder()
            notificationBuilder.addAutoDismiss(builder)
            // The click intent holds the original Bundle, so PushActionActivity receives every key
            // of the push.
            notificationBuilder.setDeleteAndContentIntents(
                builder,
                NotificationHelper.createActionIntent(context, payload)
            )
            // The big-text style is used only when no custom layout was applied.
            if (!notificationBuilder.tryCustomLayout(builder)) notificationBuilder.addBigTextStyle(builder)
            val groupKey = notificationPayload.addOnFeatures.groupKey
            // The same key both groups the campaign's notification and tags the extra notification
            // below.
            if (groupKey != null) builder.setGroup(groupKey)
            val manager = NotificationHelper.notificationManager(context)
            manager.notify(notificationPayload.campaignId, NotificationHelper.NOTIFICATION_ID, builder.build())
            if (groupKey != null) {
                // Posted after the campaign's notification with the group key as tag and the
                // shared id. A later push of the same group replaces it, so each key has at most
                // one such notification.
                manager.notify(groupKey, NotificationHelper.NOTIFICATION_ID, notificationBuilder.buildNotification())
            }
            sdkInstance.logger.log { "$tag showNotification() : shown ${notificationPayload.campaignId}" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag showNotification() : " }
        }
    }

    /**
     * Reads the gcm_ keys. Absent texts and icon URL become empty strings, an absent channel
     * becomes the default channel, and the two flags are true only for the text "true" in any
     * case, so absent means false.
     */
    private fun parsePayload(payload: Bundle): NotificationPayload {
        // An absent gcm_actions parses as an empty array. A malformed value throws, and
        // showNotification logs it.
        val actions = JSONArray(payload.getString("gcm_actions") ?: "[]")
        val actionButtons = (0 until actions.length()).map { i ->
            val action = actions.getJSONObject(i)
            // A missing id or title becomes an empty string. action is null when absent or not an
            // object.
            ActionButton(action.optString("id"), action.optString("title"), action.optJSONObject("action"))
        }
        return NotificationPayload(
            payload,
            payload.getString("gcm_campaign_id") ?: "",
            payload.getString("gcm_channel_id") ?: NotificationHelper.DEFAULT_CHANNEL_ID,
            NotificationText(
                payload.getString("gcm_title") ?: "",
                payload.getString("gcm_message") ?: "",
                payload.getString("gcm_summary") ?: ""
            ),
            AddOnFeatures(
                payload.getString("gcm_large_icon_url") ?: "",
                payload.getString("gcm_rich_push").toBoolean(),
                payload.getString("gcm_html_enabled").toBoolean(),
                payload.getString("gcm_auto_dismiss")?.toLongOrNull() ?: -1L,
                payload.getString("gcm_group_key")
            ),
            actionButtons,
            payload.getString("gcm_custom_layout")
        )
    }
}
