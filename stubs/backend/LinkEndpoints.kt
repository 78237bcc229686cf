/*
 * Stand-in for the deep-link app-info API: GET v1/app/<key> answers the link settings held (in
 * data/links.json) for the app whose live or test key was sent; an unknown key gets a 404 error.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LinkEndpoints(private val server: BackendServer) : Endpoints {

    private val apps: List<JsonObject> by lazy {
        Json.parseToJsonElement(server.readData("links.json")).jsonObject.getValue("apps").jsonArray.map { it.jsonObject }
    }

    override fun handle(call: Call): Reply? {
        if (call.method != "GET" || !call.path.startsWith("v1/app/")) return null
        val key = call.path.removePrefix("v1/app/")
        val app = apps.firstOrNull { it["live_key"]?.jsonPrimitive?.content == key || it["test_key"]?.jsonPrimitive?.content == key }
            ?: return Reply(404, """{"error":{"message":"no app for key $key"}}""")
        val isTest = app["test_key"]?.jsonPrimitive?.content == key
        return Reply(200, JsonObject(app - "live_key" - "test_key" + ("key" to JsonPrimitive(key)) + ("test_mode" to JsonPrimitive(isTest))).toString())
    }
}
