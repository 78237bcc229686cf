/*
 * Stand-in for the content host an HTML in-app's assets are fetched from: GET inapp/assets/<name>
 * answers the asset held under that name in data/inapp_assets.json, 404 for any other name.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InAppAssetEndpoints(private val server: BackendServer) : Endpoints {

    private val assets: JsonObject by lazy { Json.parseToJsonElement(server.readData("inapp_assets.json")).jsonObject }

    override fun handle(call: Call): Reply? {
        if (call.method != "GET" || !call.path.startsWith(PREFIX)) return null
        val name = call.path.removePrefix(PREFIX)
        val asset = assets[name] ?: return Reply(404, """{"description":"no asset $name"}""")
        return Reply(200, asset.jsonPrimitive.content)
    }

    private companion object {
        const val PREFIX = "inapp/assets/"
    }
}
