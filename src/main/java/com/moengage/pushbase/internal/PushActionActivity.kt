package com.moengage.pushbase.internal

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.navigation.NavigationAction
import core.logger.Logger
import model.ActionType
import model.NavigationType
import notification.NotificationHelper
import org.json.JSONObject
import utils.JsonUtils
import utils.TimeUtils

/**
 * Target of a notification's content intent and action buttons: performs the action in
 * `moe_action` ({"actions":[action]}), or opens the app when there is none, then removes the
 * notification.
 */
class PushActionActivity : Activity() {

    private val tag = "PushBase_PushActionActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val action = intent.getStringExtra("moe_action")?.let {
                JSONObject(it).getJSONArray("actions").getJSONObject(0)
            }
            when {
                action == null -> packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
                intent.action == NotificationHelper.ACTION_REMIND_LATER -> remindLater(action)
                action.getString("name") == "navigate" -> navigate(
                    NavigationAction(
                        ActionType.NAVIGATE,
                        NavigationType.valueOf(action.getString("type").uppercase()),
                        action.getString("value"),
                        action.optJSONObject("kvPairs")?.let { json -> json.keys().asSequence().associateWith { json.get(it) } }
                            ?: emptyMap<String, Any>()
                    )
                )
            }
            intent.getStringExtra("gcm_campaign_id")?.let { NotificationHelper.cancelNotification(this, it) }
        } catch (t: Throwable) {
            Logger.print(Logger.LOG_LEVEL_ERROR, t) { "$tag onCreate() : " }
        }
        finish()
    }

    private fun navigate(action: NavigationAction) {
        Logger.print { "$tag navigate() : $action" }
        val navigationIntent = when (action.navigationType) {
            NavigationType.SCREEN -> Intent().setClassName(this, action.value)
            NavigationType.DEEP_LINK -> Intent(Intent.ACTION_VIEW, Uri.parse(action.value))
        }
        action.kvPair.forEach { (key, value) -> navigationIntent.putExtra(key.toString(), value.toString()) }
        startActivity(navigationIntent)
    }

    /**
     * Shows the push again after the action's remindAfterHours (1 when absent).
     */
    private fun remindLater(action: JSONObject) {
        val showIntent = Intent(this, MoEPushReceiver::class.java)
            .setAction(MoEPushReceiver.ACTION_SHOW_NOTIFICATION)
            .putExtras(intent.extras ?: return)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            TimeUtils.now() + action.optLong("remindAfterHours", 1) * 3_600_000L,
            JsonUtils.getAlarmPendingIntent(this, JsonUtils.uniqueRequestCode(), showIntent)
        )
    }
}
