package payload

import android.os.Bundle
import org.json.JSONObject

/**
 * A push as the SDK reads it. [payload] is the Bundle it was parsed from; [customLayout] names a
 * layout resource, null when the push has none.
 */
class NotificationPayload(
    val payload: Bundle,
    val campaignId: String,
    var channelId: String,
    val text: NotificationText,
    val addOnFeatures: AddOnFeatures,
    val actionButtons: List<ActionButton>,
    val customLayout: String?
)

class NotificationText(val title: String, val message: String, val summary: String)

/**
 * [autoDismissTime] is absolute epoch seconds, -1 when off.
 */
class AddOnFeatures(
    val largeIconUrl: String,
    val isRichPush: Boolean,
    val isHtmlEnabled: Boolean,
    val autoDismissTime: Long,
    val groupKey: String?
)

class ActionButton(val id: String, val title: String, val json: JSONObject?)
