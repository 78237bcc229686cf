/*
 * Stand-in for the engagement SDK's backend and the deep-link app-info API: a small HTTP server on
 * the loopback address (JDK com.sun.net.httpserver), its state in memory, seeded from the JSON files
 * in stubs/backend/data. Each area's endpoints live in their own file beside this one and are
 * listed in `endpoints` below. Every answer is computed from what the server holds and was sent.
 * Start: see README ("backend stand-in").
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as the server saw it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String
)

class Reply(val status: Int, val body: String)

/** A group of routes; returns null for a path it does not serve. */
interface Endpoints {
    fun handle(call: Call): Reply?
}

class BackendServer(port: Int = 0, val dataDir: File = File(System.getProperty("backend.data", "stubs/backend/data"))) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every call received, oldest first. */
    val calls: MutableList<Call> = java.util.Collections.synchronizedList(ArrayList())

    val endpoints: List<Endpoints> = listOf<Endpoints>(
        LinkEndpoints(this),
        InAppEndpoints(this),
        InAppAssetEndpoints(this),
        CoreEndpoints(this),
        CardsEndpoints(this),
    )

    val url: String
        get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    fun start(): BackendServer = apply {
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun readData(name: String): String = File(dataDir, name).readText()

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val call = Call(
                exchange.requestMethod,
                exchange.requestURI.rawPath.trimStart('/'),
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
                exchange.requestBody.bufferedReader().use { it.readText() }
            )
            calls.add(call)
            endpoints.firstNotNullOfOrNull { it.handle(call) } ?: Reply(404, """{"description":"no such endpoint"}""")
        } catch (t: Throwable) {
            Reply(500, """{"description":"${t.javaClass.simpleName}"}""")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        } ?: emptyMap()

    companion object {
        /** Runs the stand-in until killed: `BackendServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = BackendServer(args.firstOrNull()?.toInt() ?: 8089).start()
            println("backend stand-in listening on ${backend.url}")
            Thread.currentThread().join()
        }
    }
}
