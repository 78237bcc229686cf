/*
 * Lays a push's named custom layout onto a NotificationCompat builder. build looks up the layout
 * resource by name in the app's package, fills its text views through bindText, and sets it as a
 * decorated custom content view. It returns false when no layout is named, the name does not
 * resolve, or any step throws, so the caller can fall back to another style.
 */
package notification

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import core.logger.Logger
import core.model.SdkInstance
import model.NotificationContent
import payload.NotificationPayload

/**
 * Applies the layout the payload names (a layout resource of the app, e.g. moe_custom_notification)
 * as the notification's content view, with the texts bound to the views moe_title, moe_message and
 * moe_summary where the layout has them.
 */
internal class CustomLayoutBuilder(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "PushBase_CustomLayoutBuilder"

    fun build(builder: NotificationCompat.Builder, payload: NotificationPayload, content: NotificationContent): Boolean {
        val layoutName = payload.customLayout ?: return false
        return try {
            val layoutId = context.resources.getIdentifier(layoutName, "layout", context.packageName)
            // getIdentifier returns 0 for an unknown name, so a missing layout is logged and false
            // is returned with the builder untouched.
            if (layoutId == 0) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag build() : no layout $layoutName" }
                return false
            }
            val views = RemoteViews(context.packageName, layoutId)
            bindText(views, "moe_title", content.title)
            bindText(views, "moe_message", content.message)
            bindText(views, "moe_summary", content.summary)
            // DecoratedCustomViewStyle keeps the system header and actions around the custom view.
            builder.setCustomContentView(views).setStyle(NotificationCompat.DecoratedCustomViewStyle())
            true
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag build() : " }
            false
        }
    }

    private fun bindText(views: RemoteViews, idName: String, text: CharSequence) {
        val viewId = context.resources.getIdentifier(idName, "id", context.packageName)
        // A view id the layout lacks is skipped, so a layout may leave out any of the three texts.
        if (viewId == 0) return
        views.setTextViewText(viewId, text)
        // A blank text hides its view so it takes no space.
        if (text.isBlank()) views.setViewVisibility(viewId, View.GONE)
    }
}
