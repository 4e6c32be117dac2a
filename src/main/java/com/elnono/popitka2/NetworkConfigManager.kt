/*
 * Builds the one shared HTTP stack the app uses to reach its backend, and turns server-relative
 * paths into absolute URLs. Values kept out of Kotlin (base URL, server IP, request signature,
 * tunnel config) come from a native library loaded first, each with a fallback when the native
 * call fails. Every request from okHttpClient passes the header interceptor, which reads authToken
 * and currentUserId, then is routed through a local SOCKS port before a direct route and resolved
 * by a caching DNS. The Retrofit api reuses that client, and init(context) supplies the context
 * isExternalVpnActive prefers.
 */
package com.elnono.popitka2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkConfigManager {

    /**
     * The init block runs before the properties below are initialized, so the native calls they
     * make can find the library; a load failure is only logged, and every external call then
     * throws UnsatisfiedLinkError, which each caller catches.
     */
    init {
        try {
            System.loadLibrary("dragonfly_core")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("ARTSET_NET", "Не удалось загрузить libdragonfly_core.so: ${e.message}")
        }
    }

    // 🌟 Безопасно подтягиваем URL из C++ с защитным фоллбэком
    @JvmStatic private external fun nativeGetBaseUrl(): String
    /**
     * Catching Throwable rather than Exception is what lets an UnsatisfiedLinkError fall back to
     * the system property and then the fixed host; the URL helpers append paths directly, so this
     * value must end with a slash.
     */
    val BASE_URL: String = try { nativeGetBaseUrl() } catch (e: Throwable) { System.getProperty("popitka.baseUrl") ?: "https://service-host.example/" }

    val ORIGIN_HEADER_URL = BASE_URL.trimEnd(*charArrayOf())

    @JvmStatic private external fun nativeGetServerIp(): String
    /**
     * Lazy, so the native call runs once, on the first DNS lookup that needs it, and any failure
     * is swallowed.
     */
    private val serverIp by lazy { try { nativeGetServerIp() } catch (e: Throwable) { "" } }

    @JvmStatic private external fun nativeCalculateAppSignature(userId: Int, timestamp: Long): String

    val REALITY_SNI_FAN_POOL = listOf("ozon.ru", "avito.ru", "wildberries.ru", "", "rutube.ru", "market.yandex.ru")
    @Volatile var currentSniIndex = 0
    /**
     * Abs plus modulo keep any stored index inside the pool, even one set from outside; with six
     * entries, an index of -7 gives 7 % 6 = 1.
     */
    val activeSni: String get() = REALITY_SNI_FAN_POOL[Math.abs(currentSniIndex) % REALITY_SNI_FAN_POOL.size]

    @Volatile var currentUserId: Int = -1

    fun rotateToNextSni(): String {
        // Wraps around, so from the last index 5 the next value is 0.
        currentSniIndex = (currentSniIndex + 1) % REALITY_SNI_FAN_POOL.size
        return activeSni
    }

    @Volatile var appContext: Context? = null
    /**
     * Keeps the application context rather than the caller's, so an Activity is not held by this
     * singleton.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    /**
     * Read on every request by the interceptor; null means no auth headers are added.
     */
    @Volatile var authToken: String? = null

    @JvmStatic private external fun nativeGetXrayConfig(activeSni: String, localPort: Int): String
    const val LOCAL_SOCKS_PORT = 20808

    @Deprecated("Секрет приложения перенесен в нативное ядро C++", ReplaceWith(""))
    val appSecret: String = ""

    // Изолированное хранилище Session Cookies в RAM
    private val memoryCookieJar = object : CookieJar {
        // Keyed by host only, and each response replaces the whole list for its host; cookies live
        // only in memory and end with the process.
        private val cookieStore = HashMap<String, List<Cookie>>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { cookieStore[url.host] = cookies }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host] ?: arrayListOf()
    }

    private val humanHeadersInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .header("Origin", ORIGIN_HEADER_URL)

        // The token is sent both as a bearer header and as a cookie; the signature headers are
        // added only when a positive user id is known, for example currentUserId -1 with a token
        // payload holding user_id 42 signs with 42, using a timestamp in whole seconds.
        authToken?.let { token ->
            builder.header("Authorization", "Bearer $token")
            builder.header("Cookie", "access_token=$token")
            val userId = if (currentUserId > 0) currentUserId else extractUserIdFromToken(token)
            if (userId > 0) {
                val timestamp = System.currentTimeMillis() / 1000L
                val signature = calculateAppSignature(userId, timestamp)
                builder.header("X-App-Timestamp", timestamp.toString())
                builder.header("X-App-Signature", signature)
            }
        }
        // Rebuilding with the original method and body keeps POST and multipart bodies intact.
        chain.proceed(builder.method(original.method, original.body).build())
    }

    // Резолвинг IP тоннеля с кэшированием адресов
    private val fastTunnelDns = object : Dns {
        private val dnsCache = ConcurrentHashMap<String, List<InetAddress>>()
        override fun lookup(hostname: String): List<InetAddress> {
            // Cached results never expire; the two backend host names always map to the native
            // server IP, and when a system lookup fails the server IP is returned without being
            // cached, so the next call retries system DNS.
            return dnsCache[hostname] ?: run {
                if (hostname == "service-host.example" || hostname == "www.service-host.example") {
                    val staticAddress = listOf(InetAddress.getByName(serverIp))
                    dnsCache[hostname] = staticAddress
                    staticAddress
                } else {
                    try {
                        Dns.SYSTEM.lookup(hostname).also { dnsCache[hostname] = it }
                    } catch (e: Exception) {
                        listOf(InetAddress.getByName(serverIp))
                    }
                }
            }
        }
    }

    // Сначала локальный SOCKS-тоннель, затем прямое подключение
    private val smartProxySelector = object : ProxySelector() {
        // OkHttp tries the returned proxies in order, so if nothing listens on the local port it
        // falls back to a direct connection, and connectFailed only logs the failed route.
        private val loopbackProxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", LOCAL_SOCKS_PORT))
        override fun select(uri: URI?): List<Proxy> = listOf(loopbackProxy, Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
            Log.w("ARTSET_NET", "Сбой маршрута $sa: ${ioe?.message}")
        }
    }

    // Общий пул соединений, который можно очистить через evictConnectionPool()
    private val sharedConnectionPool = ConnectionPool(16, 5, TimeUnit.MINUTES)

    /**
     * retryOnConnectionFailure lets OkHttp move on to the next proxy route after a failed connect.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .proxySelector(smartProxySelector)
        .dns(fastTunnelDns)
        .connectionPool(sharedConnectionPool)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .cookieJar(memoryCookieJar)
        .addInterceptor(humanHeadersInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Built eagerly when the object is first used; Retrofit rejects a base URL whose path does not
     * end with a slash.
     */
    val api: DragonflyApi = Retrofit.Builder()
        .baseUrl(BASE_URL) // URL из нативного ядра C++
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DragonflyApi::class.java)

    fun isExternalVpnActive(): Boolean {
        return try {
            // Without init(), the current Application is fetched by reflection from
            // ActivityThread; if that fails too, the answer is false.
            val context = appContext ?: run {
                val app = runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context }.getOrNull()
                app ?: return false
            }
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val activeNetwork = connectivityManager.activeNetwork
            // The active network is checked first, then all networks, so a VPN that is not the
            // default network still counts; any exception yields false.
            if (activeNetwork != null) {
                val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
            }
            connectivityManager.allNetworks.any { network ->
                connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Exception) { false }
    }

    fun calculateAppSignature(userId: Int, timestamp: Long): String {
        // On failure an empty signature is returned, and the interceptor still sends it along with
        // the timestamp.
        return try { nativeCalculateAppSignature(userId, timestamp) } catch (e: Throwable) {
            Log.e("ARTSET_NET", "Сбой нативной подписи: ${e.message}")
            ""
        }
    }

    /**
     * Reads the second dot-separated part of the token as URL-safe Base64 JSON and tries user_id,
     * then a second key, then sub parsed as an integer; {"user_id": 42} gives 42, while fewer than
     * two parts or bad Base64 or JSON give -1.
     */
    fun extractUserIdFromToken(token: String): Int {
        return try {
            val parts = token.split(".")
            if (parts.size >= 2) {
                val payloadJson = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                val json = JSONObject(payloadJson)
                json.optInt("user_id", -1).takeIf { it > 0 }
                    ?: json.optInt("", -1).takeIf { it > 0 }
                    ?: json.optString("sub").toIntOrNull() ?: -1
            } else -1
        } catch (e: Exception) { -1 }
    }

    /**
     * Stored in app-private preferences; false when never set.
     */
    fun isPremiumUser(context: Context): Boolean = context.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getBoolean("is_premium", false)
    fun setPremiumUser(context: Context, isPremium: Boolean) = context.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).edit().putBoolean("is_premium", isPremium).apply()

    /**
     * BASE_URL is joined directly, relying on its trailing slash.
     */
    fun getStreamUrl(filePath: String): String = "${BASE_URL}api/audio/stream/${filePath.trimStart(*charArrayOf())}"
    /**
     * Absolute http or https URLs pass through unchanged; anything else is joined to BASE_URL.
     */
    fun getRadioVoiceUrl(urlPath: String): String = if (urlPath.startsWith("http://") || urlPath.startsWith("https://")) urlPath else "$BASE_URL${urlPath.trimStart(*charArrayOf())}"

    fun getSafeImageUrl(rawPath: String?, defaultFallback: String = "${BASE_URL}top.jpg"): String {
        // Null, blank and a bare slash all give the fallback image.
        if (rawPath.isNullOrBlank() || rawPath == "/") return defaultFallback
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) return rawPath
        return "$BASE_URL${rawPath.trimStart(*charArrayOf())}"
    }

    fun getSafeAvatarUrl(rawPath: String?): String {
        if (rawPath.isNullOrBlank() || rawPath == "/") return "${BASE_URL}avatars/default.png"
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) return rawPath
        val cleanPath = rawPath.trimStart(*charArrayOf())
        // A bare file name goes under avatars, so "a.png" becomes BASE_URL + "avatars/a.png",
        // while "uploads/a.png" is joined to BASE_URL as is.
        return if (cleanPath.contains("/")) "$BASE_URL$cleanPath" else "${BASE_URL}avatars/$cleanPath"
    }

    fun getSafeCommunityAvatarUrl(rawPath: String?): String {
        if (rawPath.isNullOrBlank() || rawPath == "/") return "${BASE_URL}community_avatars/default.png"
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) return rawPath
        val cleanPath = rawPath.trimStart(*charArrayOf())
        // Same rules as getSafeAvatarUrl, but bare names and the default go under
        // community_avatars.
        return if (cleanPath.contains("/")) "$BASE_URL$cleanPath" else "${BASE_URL}community_avatars/$cleanPath"
    }

    fun getSafeCommunityAvatarStaticUrl(rawPath: String?): String {
        if (rawPath.isNullOrBlank() || rawPath == "/") return "${BASE_URL}static/community_avatars/default.png"
        if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) return rawPath
        val cleanPath = rawPath.trimStart(*charArrayOf())
        // Same rules again, with the static/community_avatars folder.
        return if (cleanPath.contains("/")) "$BASE_URL$cleanPath" else "${BASE_URL}static/community_avatars/$cleanPath"
    }

    fun extractUrlFromCss(cssCode: String?): String? {
        if (cssCode.isNullOrBlank()) return null
        val matchResult = Regex("", RegexOption.IGNORE_CASE).find(cssCode)
        if (matchResult != null) {
            val extracted = matchResult.groupValues[1].trim()
            return when {
                extracted.startsWith("//") -> "https:$extracted"
                extracted.startsWith("/") -> "$BASE_URL${extracted.trimStart(*charArrayOf())}"
                !extracted.startsWith("http://") && !extracted.startsWith("https://") -> "$BASE_URL${extracted.trimStart(*charArrayOf())}"
                else -> extracted
            }
        }
        // Without a match, the raw text is used only when it is itself an absolute URL.
        return if (cssCode.startsWith("http://") || cssCode.startsWith("https://")) cssCode.trim() else null
    }

    /**
     * Tries css_code, then css_class; if neither yields a URL, css_class with dots removed, or
     * item_id when css_class is null, is used only if absolute, otherwise an empty string.
     */
    fun getStoreItemImageUrl(item: StoreItemDto): String {
        val fromCode = extractUrlFromCss(item.css_code)
        if (!fromCode.isNullOrBlank()) return fromCode
        val fromClass = extractUrlFromCss(item.css_class)
        if (!fromClass.isNullOrBlank()) return fromClass
        val rawId = item.css_class?.replace(".", "")?.trim() ?: item.item_id
        return if (rawId.startsWith("http://") || rawId.startsWith("https://")) rawId else ""
    }

    /**
     * Wraps a plain value as a UTF-8 text part for multipart requests.
     */
    fun createPartFromString(value: String): RequestBody = value.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

    fun getXrayConfig(): String {
        // The config is built for the current SNI and for the same local port the proxy selector
        // connects to, so calling rotateToNextSni first changes the result; failure returns an
        // empty string.
        return try { nativeGetXrayConfig(activeSni, LOCAL_SOCKS_PORT) } catch (e: Throwable) {
            Log.e("ARTSET_NET", "Сбой генерации конфига Xray: ${e.message}")
            ""
        }
    }

    // Принудительно сбрасывает все соединения из общего пула
    fun evictConnectionPool() {
        // evictAll closes idle pooled connections, so later requests open new ones; a failure is
        // only logged.
        try {
            sharedConnectionPool.evictAll()
            Log.i("ARTSET_XRAY", "🧹 Пул TCP-соединений OkHttp очищен")
        } catch (e: Exception) {
            Log.w("ARTSET_XRAY", "Предупреждение очистки пула: ${e.message}")
        }
    }
}
