/*
 * Describes an HTTP request and provides a fluent builder that collects headers, an optional JSON
 * body and a request policy, then freezes them into a Request.
 */
package core.rest

import android.net.Uri
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import policy.RequestPolicy

class Request(
    val uri: Uri,
    val method: HttpMethod,
    val headers: Map<String, String>,
    val body: String?,
    val policy: RequestPolicy
)

class RequestBuilder(private val uri: Uri, private val method: HttpMethod) {

    /**
     * Keeps insertion order, so headers reach the connection in the order they were added; adding
     * a name twice keeps its last value.
     */
    private val headers = LinkedHashMap<String, String>()
    private var body: String? = null
    private var policy = RequestPolicy.defaultPolicy()

    fun addHeader(name: String, value: String): RequestBuilder = apply { headers[name] = value }

    fun addBody(body: JSONObject): RequestBuilder = apply { this.body = body.toString() }

    fun addSerializedBody(body: JsonObject): RequestBuilder = apply { this.body = body.toString() }

    fun setPolicy(policy: RequestPolicy): RequestBuilder = apply { this.policy = policy }

    /**
     * The headers are copied, so addHeader calls made after build leave an already built Request
     * unchanged.
     */
    fun build(): Request = Request(uri, method, LinkedHashMap(headers), body, policy)
}
