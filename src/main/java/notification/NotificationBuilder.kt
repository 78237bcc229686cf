/*
 * Turns a push payload into Android notification builders. The constructor converts the payload
 * text into display content once, and the other methods read that content and the push config to
 * fill a NotificationCompat.Builder. buildBuilder is the main path: it settles the channel first,
 * then sets text, icons, colour and action buttons in that order. Styles, auto-dismiss, tap and
 * delete intents and custom layouts are applied by separate methods that a caller runs on the
 * returned builder. The payload is shared state, because ensureDefaultChannel rewrites its
 * channelId, and builders created afterwards read that value.
 */
package notification

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.MoEPushWorker
import core.logger.Logger
import core.model.SdkInstance
import model.NotificationContent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import payload.NotificationPayload
import utils.JsonUtils
import utils.TimeUtils

internal class NotificationBuilder(
    val context: Context,
    val sdkInstance: SdkInstance,
    val notificationPayload: NotificationPayload
) {

    /**
     * Prefix for every log line written by this class.
     */
    val tag = "PushBase_9.2.2_NotificationBuilder"

    /**
     * Computed once in init from the payload text, so every builder method shows the same parsed
     * title, message and summary.
     */
    val content: NotificationContent

    init {
        content = buildNotificationContent()
    }

    /**
     * Used by addAutoDismiss below API 26 as the alarm target. It carries only the campaign id
     * under gcm_campaign_id and a fixed action string.
     */
    fun autoDismissIntent(): Intent {
        val dismissIntent = Intent(context, MoEPushReceiver::class.java)
        dismissIntent.putExtra("gcm_campaign_id", notificationPayload.campaignId)
        dismissIntent.action = "MOE_ACTION_NOTIFICATION_AUTO_DISMISS"
        return dismissIntent
    }

    /**
     * A payload URL wins, then the configured drawable resource, and nothing is set if neither
     * gives a bitmap. Rich pushes cache the download in memory and other pushes don't cache. Any
     * failure in download or decode is logged and swallowed, so building continues without a large
     * icon.
     */
    fun setLargeIcon(builder: NotificationCompat.Builder) {
        if (!sdkInstance.initConfig.push.meta.isLargeIconDisplayEnabled) return
        try {
            var bitmap: Bitmap? = null
            if (notificationPayload.addOnFeatures.largeIconUrl.isNotBlank()) {
                val strategy =
                    if (notificationPayload.addOnFeatures.isRichPush) CacheStrategy.MEMORY else CacheStrategy.NONE
                bitmap = ImageDownloader(sdkInstance).getBitmapFromUrl(
                    notificationPayload.addOnFeatures.largeIconUrl,
                    strategy
                )
            }
            // -1 marks an unset resource id in the config. The resource is decoded only when the
            // URL path produced no bitmap.
            if (bitmap == null && sdkInstance.initConfig.push.meta.largeIcon != -1) {
                bitmap =
                    BitmapFactory.decodeResource(
                        context.resources,
                        sdkInstance.initConfig.push.meta.largeIcon,
                        null
                    )
            }
            if (bitmap != null) builder.setLargeIcon(bitmap)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag setNotificationLargeIcon(): Setting Large Icon Failed." }
        }
    }

    /**
     * -1 means no small icon is configured, and then the builder is left without one.
     */
    fun setSmallIcon(builder: NotificationCompat.Builder) {
        val smallIcon = sdkInstance.initConfig.push.meta.smallIcon
        if (smallIcon != -1) {
            builder.setSmallIcon(smallIcon)
        }
    }

    /**
     * Rich or HTML-enabled pushes parse title, message and summary as compact HTML into styled
     * text, and other pushes pass the strings through unchanged. In the HTML path a blank summary
     * becomes an empty string, which buildBuilder and addBigTextStyle treat as absent.
     */
    fun buildNotificationContent(): NotificationContent {
        val title: CharSequence
        val message: CharSequence
        val summary: CharSequence

        if (notificationPayload.addOnFeatures.isRichPush || notificationPayload.addOnFeatures.isHtmlEnabled) {
            title = HtmlCompat.fromHtml(
                notificationPayload.text.title,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            message = HtmlCompat.fromHtml(
                notificationPayload.text.message,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            summary = if (notificationPayload.text.summary.isNullOrBlank()) {
                ""
            } else {
                HtmlCompat.fromHtml(
                    notificationPayload.text.summary,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }
        } else {
            title = notificationPayload.text.title
            message = notificationPayload.text.message
            summary = notificationPayload.text.summary
        }

        return NotificationContent(title, message, summary)
    }

    /**
     * ensureDefaultChannel must run before the builder is constructed, because the builder reads
     * channelId once at that point. An unregistered channel id is swapped for the default before
     * that read.
     */
    fun buildBuilder(): NotificationCompat.Builder {
        ensureDefaultChannel()
        val builder = NotificationCompat.Builder(context, notificationPayload.channelId)
        builder.setContentTitle(content.title).setContentText(content.message)

        if (content.summary.isNotBlank()) {
            builder.setSubText(content.summary)
        }

        setSmallIcon(builder)
        setLargeIcon(builder)
        // -1 means no accent colour. Otherwise the value is a colour resource id that is resolved
        // here.
        val defaultColor = sdkInstance.initConfig.push.meta.notificationColor
        if (defaultColor != -1) {
            builder.setColor(context.resources.getColor(defaultColor))
        }
        addActionButtons(builder)
        return builder
    }

    /**
     * Mutates the payload itself, so the fallback id is also seen by buildNotification and any
     * other later reader of channelId.
     */
    fun ensureDefaultChannel() {
        if (NotificationHelper.notificationChannelExists(
                context,
                notificationPayload.channelId
            )
        ) {
            return
        }
        notificationPayload.channelId = NotificationHelper.DEFAULT_CHANNEL_ID
    }

    /**
     * Each button gets a remind-later or generic action intent, chosen by its JSON name, plus its
     * id and its JSON wrapped by wrapActionInJson. A fresh request code per button keeps the
     * PendingIntents distinct, since Android matches PendingIntents without comparing extras.
     * Buttons without JSON are skipped. An exception, such as a missing name, ends the loop, and
     * the buttons added before it stay on the builder.
     */
    fun addActionButtons(builder: NotificationCompat.Builder) {
        if (notificationPayload.actionButtons.isEmpty()) {
            return
        }
        try {
            var actionIntent: Intent
            sdkInstance.logger.log { "$tag addActionButtonToNotification() : Adding action buttons" }

            val actionCount = notificationPayload.actionButtons.size
            for (i in 0 until actionCount) {
                val action = notificationPayload.actionButtons[i]
                val actionJson = action.json ?: continue
                actionIntent = if ("remindLater" == actionJson.getString("name")) {
                    NotificationHelper.createRemindLaterIntent(context, notificationPayload.payload)
                } else {
                    NotificationHelper.createActionIntent(context, notificationPayload.payload)
                }

                actionIntent.putExtra("moe_action_id", action.id).putExtra(
                    "moe_action",
                    wrapActionInJson(actionJson).toString()
                )

                val pendingIntent = JsonUtils.getPendingIntent(
                    context,
                    JsonUtils.uniqueRequestCode(), actionIntent
                )
                // Icon id 0 gives a text-only action button.
                builder.addAction(NotificationCompat.Action(0, action.title, pendingIntent))
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "$tag addActionButtonToNotification() : " }
        }
    }

    /**
     * For example, {"name":"remindLater"} becomes {"actions":[{"name":"remindLater"}]}.
     */
    @Throws(JSONException::class)
    fun wrapActionInJson(action: JSONObject): JSONObject {
        val jsonArray = JSONArray()
        jsonArray.put(action)
        val json = JSONObject()
        json.put("actions", jsonArray)
        return json
    }

    /**
     * autoDismissTime is read as an absolute time in seconds, with -1 meaning none, and is scaled
     * to milliseconds. Below API 26 an RTC_WAKEUP alarm fires autoDismissIntent at that wall-clock
     * time. From API 26 the builder timeout takes a duration instead, so the gap to
     * TimeUtils.now() is passed.
     */
    fun addAutoDismiss(notificationBuilder: NotificationCompat.Builder) {
        val dismissTime = notificationPayload.addOnFeatures.autoDismissTime
        if (dismissTime == -1L) return

        sdkInstance.logger.log {
            ("$tag addAutoDismissIfAny() : Dismiss time: " + notificationPayload.addOnFeatures.autoDismissTime)
        }
        val dismissTimeMillis = dismissTime * 1000
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val pendingIntent = JsonUtils.getAlarmPendingIntent(
                context,
                JsonUtils.uniqueRequestCode(),
                autoDismissIntent()
            )
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            alarmManager.set(AlarmManager.RTC_WAKEUP, dismissTimeMillis, pendingIntent)
        } else {
            // For example, a dismiss time of 500 gives 500,000, and if TimeUtils.now() returns
            // 440,000 the timeout is 60,000.
            notificationBuilder.setTimeoutAfter(dismissTimeMillis - TimeUtils.now())
        }
    }

    /**
     * Builds the group summary notification: only the group key, the summary flag and the icons
     * are set, with no text. channelId is used as it currently stands.
     */
    fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(
            context, notificationPayload.channelId
        ).setGroup(notificationPayload.addOnFeatures.groupKey)
            .setGroupSummary(true)

        setSmallIcon(builder)
        setLargeIcon(builder)
        return builder.build()
    }

    /**
     * Returns whatever CustomLayoutBuilder.build reports, and passes the precomputed content so
     * the layout shows the same parsed text.
     */
    fun tryCustomLayout(builder: NotificationCompat.Builder): Boolean {
        return CustomLayoutBuilder(context, sdkInstance).build(
            builder,
            notificationPayload, content
        )
    }

    fun setDeleteAndContentIntents(
        builder: NotificationCompat.Builder,
        actionIntent: Intent
    ) {
        // The clear action goes to the push worker with the full payload as extras, while the tap
        // action wraps the caller's actionIntent unchanged.
        val dismissIntent = Intent(context, MoEPushWorker::class.java)
        dismissIntent.putExtras(notificationPayload.payload)
        dismissIntent.action = "ACTION_NOTIFICATION_CLEARED"

        // The delete intent uses its own request code, offset from the content intent's
        builder.setDeleteIntent(
            JsonUtils.getServicePendingIntent(
                context,
                JsonUtils.uniqueRequestCode() or 501, dismissIntent
            )
        )

        val contentIntent = JsonUtils.getPendingIntent(
            context,
            JsonUtils.uniqueRequestCode(), actionIntent
        )
        builder.setContentIntent(contentIntent)
    }

    /**
     * The expanded view repeats the parsed title and shows the full message. The summary line is
     * added only when it is non-blank, which matches the sub-text rule in buildBuilder.
     */
    fun addBigTextStyle(builder: NotificationCompat.Builder) {
        sdkInstance.logger.log { "$tag applyBigTextStyle() : Applying Big Text Style for the notification" }
        val style = NotificationCompat.BigTextStyle()
            .setBigContentTitle(content.title)
            .bigText(content.message)
        if (content.summary.isNotBlank()) {
            style.setSummaryText(content.summary)
        }
        builder.setStyle(style)
    }

}
