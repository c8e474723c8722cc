// Stand-in base for the cloud servers the app talks to (OEM/TSM key server, relay mailbox server,
// wallet cloud, car-control cloud): an okhttp MockWebServer on 127.0.0.1 whose Dispatcher hands
// each request, with its JSON body parsed, to the server's route() and answers with what it returns.
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress

abstract class JsonServer {
    class Call(val method: String, val path: String, val headers: okhttp3.Headers, val body: Map<String, Any?>)

    /** An answer: HTTP status and the object sent back as JSON (null: empty body). */
    class Reply(val code: Int, val body: Any?)

    val gson = Gson()
    private val server = MockWebServer()
    /** Every call served, in order. */
    val calls = mutableListOf<Call>()

    /** The base URL plus [path], e.g. url("relay") = "http://127.0.0.1:port/relay". */
    fun url(path: String = ""): String = "http://127.0.0.1:${server.port}/$path".trimEnd('/')

    fun start(): JsonServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val text = request.body.readUtf8()
                @Suppress("UNCHECKED_CAST")
                val body = if (text.isBlank()) emptyMap() else
                    gson.fromJson(JsonParser.parseString(text), Map::class.java) as Map<String, Any?>
                val call = Call(request.method ?: "GET", request.requestUrl?.encodedPath ?: "/", request.headers, body)
                synchronized(calls) { calls.add(call) }
                val reply = try { route(call) } catch (e: Exception) { Reply(500, mapOf("message" to e.toString())) }
                return MockResponse().setResponseCode(reply.code)
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(if (reply.body == null) "" else gson.toJson(reply.body))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    protected abstract fun route(call: Call): Reply

    protected fun ok(data: Any?) = Reply(200, mapOf("success" to true, "data" to data))
    protected fun fail(code: Int, msg: String) =
        Reply(200, mapOf("success" to false, "error" to mapOf("code" to code, "msg" to msg)))

    protected fun Map<String, Any?>.str(key: String): String? = this[key]?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
    protected fun Map<String, Any?>.int(key: String): Int? = (this[key] as? Number)?.toInt() ?: this[key]?.toString()?.toIntOrNull()
}
