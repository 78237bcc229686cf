/*
 * Represents a tracked event: EventHasher builds the payload from the name and attributes, and
 * InteractionChecker then reads that payload to flag interactive events.
 */
package core.model

import core.InteractionChecker
import events.EventHasher
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import org.json.JSONException
import org.json.JSONObject
import converters.JsonConverter
import utils.TimeUtils

@Serializable
@SerialName("com.moengage.core.internal.model.Event")
internal class Event(val name: String, val attributes: JsonObject) {

    // Derived from name and attributes; not part of the serialized form.
    @Transient
    val payload: String = EventHasher.buildPayload(name, attributes).toString()
    /**
     * Set when the object is built, and serialized along with name and attributes.
     */
    val time: Long = TimeUtils.now()

    /**
     * Relies on payload already being set, which its earlier declaration ensures.
     */
    val isInteractiveEvent: Boolean = InteractionChecker().isInteractive(payload)

    /**
     * Converts an org.json JSONObject into JsonObject and declares JSONException.
     */
    @Throws(JSONException::class)
    constructor(name: String, attributes: JSONObject) : this(
        name,
        JsonConverter.toJsonObject(attributes)
    )

}
