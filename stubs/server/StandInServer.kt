// Stand-in for the app's backend server: a JDK HttpServer on a loopback port that serves the data it is
// given (request path -> body), keeps what the app PUTs or POSTs (a new JSON record gets an id) and
// records every request. A path it has no data for answers 404.
package standin.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class StandInServer(port: Int) : Closeable {
    class Request(val method: String, val path: String, val headers: Headers, val body: String)

    private val data = ConcurrentHashMap<String, ByteArray>()
    private val ids = AtomicLong(1)
    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
            val body = exchange.requestBody.readBytes()
            requests += Request(exchange.requestMethod, path, exchange.requestHeaders, String(body))
            val answer = when (exchange.requestMethod) {
                "GET" -> data[path]
                "PUT", "POST" -> withId(body).also { data[path] = it }
                else -> null
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "application/json")
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            }
            exchange.close()
        }
        start()
    }

    /** Serves each member of a JSON object: its name is the path, its value the body. */
    fun load(json: String) = apply {
        JsonParser().parse(json).asJsonObject.entrySet().forEach { (path, body) -> data[path] = body.toString().toByteArray() }
    }

    fun put(path: String, body: ByteArray) = apply { data[path] = body }

    fun remove(path: String) = apply { data.remove(path) }

    private fun withId(body: ByteArray): ByteArray {
        val json = JsonParser().parse(String(body))
        if (json is JsonObject && !json.has("id")) json.addProperty("id", ids.getAndIncrement())
        return json.toString().toByteArray()
    }

    override fun close() = server.stop(0)
}
