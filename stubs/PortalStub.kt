/*
 * Stand-in for the portal server (https://portal.example), which can't be had here. It serves the
 * app's three endpoints on 127.0.0.1 for the keys it is given (403 for any other k):
 * /api/app/notiser?k=..&since=N gives the notices above N and max, the newest id;
 * /api/app/widget?k=.. gives the widget snapshot set on it, with ok true unless it says otherwise;
 * /api/app/plats?k=..&lat=..&lon=..&mode=.. answers ok. Every request is kept, so the positions it
 * received can be read back. Point the stored connect URL at plats(key).
 */
package org.ralrivik.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(private vararg val keys: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val notices = CopyOnWriteArrayList<JSONObject>()
    @Volatile var widget = JSONObject()
    /** Each request's path and query parameters, in order. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    init {
        server.createContext("/api/app/") { x ->
            val q = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val path = x.requestURI.path
            requests.add(path to q)
            val body = when {
                q["k"] !in keys -> null
                path == "/api/app/notiser" -> {
                    val since = q["since"]?.toIntOrNull() ?: -1
                    JSONObject().put("items", JSONArray(notices.filter { it.getInt("id") > since })).put("max", notices.size)
                }
                path == "/api/app/widget" -> JSONObject(widget.toString()).put("ok", widget.optBoolean("ok", true))
                path == "/api/app/plats" -> JSONObject().put("ok", true)
                else -> null
            }
            val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
            x.sendResponseHeaders(if (body == null) 403 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Adds a notice with the next id (1, 2, …) and returns that id. */
    fun notice(title: String, body: String, url: String): Int {
        val id = notices.size + 1
        notices.add(JSONObject().put("id", id).put("t", title).put("b", body).put("u", url))
        return id
    }

    fun plats(key: String) = "http://127.0.0.1:${server.address.port}/api/app/plats?k=$key"

    override fun close() = server.stop(0)
}
