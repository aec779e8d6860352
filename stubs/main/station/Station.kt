// Stand-in for the station's server at sender.example, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that answers the app's requests from a data folder (library.json, covers/, kalender.html).
package station

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class Station(private val data: File) {
    val requests = CopyOnWriteArrayList<String>()
    private val startedAt = System.currentTimeMillis()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        requests += exchange.requestURI.toString()
        val body = when (exchange.requestURI.path) {
            "/nowplaying.php" -> nowPlaying().toByteArray()
            "/radioboss_proxy.php" -> File(data, "library.json").readBytes()
            "/cover.php" -> File(data, "covers/${param(exchange, "track")}.png").takeIf { it.isFile }?.readBytes()
            "/kalender/kalender.php" -> File(data, "kalender.html").readBytes()
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun param(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split("&")?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == name && it.size == 2 }?.let { URLDecoder.decode(it[1], "UTF-8") }

    // The entries air in turn, each for its duration in seconds, from the server's start.
    private fun nowPlaying(): String {
        val library = JSONArray(File(data, "library.json").readText())
        val entries = (0 until library.length()).map { library.getJSONObject(it) }
        var second = (System.currentTimeMillis() - startedAt) / 1000 % entries.sumOf { it.getLong("duration") }
        val entry = entries.first { second -= it.getLong("duration"); second < 0 }
        val current = JSONObject()
            .put("artist", entry.optString("artist"))
            .put("title", entry.optString("title"))
            .put("license", entry.optJSONObject("custom_fields")?.optString("lizens") ?: "")
        return JSONObject().put("current", current).toString()
    }
}
