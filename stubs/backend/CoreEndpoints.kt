/*
 * Stand-in for the engagement SDK backend's core endpoints: the remote config of an app, the data
 * batches the SDK reports and user deletion. Seeded from data/core.json; batches are kept in memory
 * per app id and user, so a deletion removes what the user reported.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CoreEndpoints(private val server: BackendServer) : Endpoints {

    private val seed = Json.parseToJsonElement(server.readData("core.json")).jsonObject

    /** The config answered per app id. */
    val configs: MutableMap<String, JsonObject> =
        seed.getValue("configs").jsonObject.mapValuesTo(LinkedHashMap()) { it.value.jsonObject }

    /** App ids whose batches and deletions are refused. */
    val refusedAppIds: MutableSet<String> =
        seed.getValue("refused_app_ids").jsonArray.mapTo(HashSet()) { it.jsonPrimitive.content }

    /** The batches received, by "appId/uniqueId". */
    val batches = LinkedHashMap<String, MutableList<JsonObject>>()

    @Synchronized
    override fun handle(call: Call): Reply? {
        val appId = call.headers["moe-app-id"] ?: call.query["app_id"] ?: ""
        return when (call.path) {
            "core/config" -> configs[appId]?.let { Reply(200, it.toString()) } ?: error(404, "no config for app $appId")
            "core/report" -> when {
                call.method != "POST" -> error(405, "POST only")
                appId in refusedAppIds -> error(503, "app $appId refused")
                else -> {
                    val userBatches = batches.getOrPut("$appId/${call.query["unique_id"]}") { ArrayList() }
                    userBatches.add(Json.parseToJsonElement(call.body).jsonObject)
                    Reply(200, """{"result":"success","batches":${userBatches.size}}""")
                }
            }
            "core/user/delete" -> {
                val uniqueId = Json.parseToJsonElement(call.body).jsonObject["unique_id"]?.jsonPrimitive?.content
                when {
                    call.method != "POST" -> error(405, "POST only")
                    appId in refusedAppIds -> error(503, "app $appId refused")
                    batches.remove("$appId/$uniqueId") == null -> error(404, "no user $uniqueId for app $appId")
                    else -> Reply(200, """{"result":"success","deleted":"$uniqueId"}""")
                }
            }
            else -> null
        }
    }

    private fun error(status: Int, description: String) = Reply(status, """{"description":"$description"}""")
}
