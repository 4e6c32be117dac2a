// Stand-in for the app's backend, which can't be had here: an in-process HTTP (and, as the jobs
// need it, WebSocket) server on this machine's loopback, built on OkHttp's mockwebserver. It keeps
// its state in memory and computes every answer from the requests. The e-mail it "sends" lands in
// a mailbox that only a test's own call (or the start command) reads.
package com.elnono.popitka2.stub

import com.google.gson.Gson
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/** One request as the routes read it. */
class Call(val request: RecordedRequest, val state: StubState) {
    private val url = request.requestUrl!!
    val path: String = url.encodedPath.trimStart('/')
    fun query(name: String): String? = url.queryParameter(name)
    val bytes: ByteArray = request.body.readByteArray()
    val form: Map<String, String> by lazy {
        if (request.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") != true) emptyMap()
        else String(bytes).split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }
    /** Multipart parts by name: (file name or null, bytes); a repeated name keeps every part. */
    val parts: List<Triple<String, String?, ByteArray>> by lazy {
        val type = request.getHeader("Content-Type") ?: ""
        if (!type.startsWith("multipart/")) return@lazy emptyList()
        val reader = MultipartReader(okio.Buffer().write(bytes), type.substringAfter("boundary=").trim('"'))
        generateSequence { reader.nextPart() }.map { part ->
            val disposition = part.headers["Content-Disposition"] ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            Triple(name, file, part.body.readByteArray())
        }.toList()
    }
    fun part(name: String): String? = parts.firstOrNull { it.first == name }?.let { String(it.third) }
    fun param(name: String): String? = form[name] ?: part(name) ?: query(name)
    val userId: Int? = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { state.tokens[it] }
}

class Route(val method: String, pattern: String, val handler: (Call, List<String>) -> MockResponse) {
    val regex = Regex(pattern)
}

object StubServer {
    private val gson = Gson()
    private var server: MockWebServer? = null
    @Volatile var state = StubState()
        private set

    private val routes: List<Route> by lazy { authRoutes + feedRoutes + hubRoutes + communityRoutes + audioRoutes + chatRoutes + profileRoutes + radioRoutes }

    /** Starts the server once per JVM and points the app at it; returns its base URL. */
    @Synchronized
    fun start(): String {
        server?.let { return it.url("/").toString() }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        server = s
        val url = s.url("/").toString()
        System.setProperty("popitka.baseUrl", url)
        return url
    }

    /** Forgets everything: users, posts, messages, the mailbox. */
    fun reset() { state = StubState() }

    private fun handle(request: RecordedRequest): MockResponse {
        val call = Call(request, state)
        val method = request.method ?: "GET"
        for (route in routes) {
            if (route.method != method) continue
            val match = route.regex.matchEntire(call.path) ?: continue
            return try {
                synchronized(state) { route.handler(call, match.groupValues.drop(1)).also {
                    if (state.cutOnce.remove(call.path)) it.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                } }
            } catch (e: StubError) {
                error(e.code, e.message ?: "")
            }
        }
        return error(404, "Not Found")
    }

    fun json(body: Any?): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    /** The reason phrase carries the message, so the app's `HttpException.message` shows it. */
    fun error(code: Int, message: String): MockResponse = json(mapOf("detail" to message))
        .setStatus("HTTP/1.1 $code $message")

    fun token(userId: Int): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"user_id":$userId,"n":${state.tokens.size}}"""
        val token = listOf("""{"alg":"HS256"}""", payload, java.util.UUID.randomUUID().toString())
            .joinToString(".") { enc.encodeToString(it.toByteArray()) }
        state.tokens[token] = userId
        return token
    }
}

class StubError(val code: Int, message: String) : Exception(message)

fun Call.requireUser(): StubUser = userId?.let { state.users[it] } ?: throw StubError(401, "Unauthorized")
fun Call.required(name: String): String = param(name) ?: throw StubError(422, "Нет поля $name")
