// Stand-in for libXray (the gomobile binding of the Xray proxy core), which no registry serves.
// It takes the same base64 JSON request and answers in the core's reply shape, but opens no
// tunnel: nothing listens on the SOCKS port, so OkHttp falls back to a direct connection.
package libXray

import java.io.File
import java.util.Base64
import org.json.JSONObject

object LibXray {
    @Volatile private var running = false

    private fun reply(success: Boolean, error: String? = null): String {
        val json = JSONObject().put("success", success)
        if (error != null) json.put("error", error)
        return Base64.getEncoder().encodeToString(json.toString().toByteArray())
    }

    /** request: base64 of {"datDir", "configPath", "maxMemory"}; fails when the config is absent. */
    @JvmStatic
    fun runXray(request: String): String {
        val env = JSONObject(String(Base64.getDecoder().decode(request)))
        if (!File(env.optString("configPath")).isFile) return reply(false, "config not found")
        running = true
        return reply(true)
    }

    @JvmStatic
    fun stopXray(): String {
        if (!running) return reply(false, "not running")
        running = false
        return reply(true)
    }
}
