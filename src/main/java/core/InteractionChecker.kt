package core

import org.json.JSONObject

/**
 * An event is interactive unless its attributes carry the non-interactive marker (the SDK's own
 * install/update and attribute events do).
 */
internal class InteractionChecker {

    fun isInteractive(payload: String): Boolean =
        JSONObject(payload).optJSONObject("attributes")?.has(NON_INTERACTIVE) != true

    companion object {
        const val NON_INTERACTIVE = "moe_non_interactive"
    }
}
