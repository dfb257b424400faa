// Stand-in for the road-tile server: a plain HTTP server on this machine (127.0.0.1, a free port)
// that serves the PNG tiles of a folder, laid out <x>/<y>.png, at the path RouteDownloadTask asks
// for (/512/tms/1.0.0/1/14/<x>/<y>.png); anything else is 404.
package se.bellelix.runbit.standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object TileServer {
    private const val PREFIX = "/512/tms/1.0.0/1/14/"
    private var server: HttpServer? = null

    /** Starts serving folder and returns the base URL to set as the runbit.tiles property. */
    fun start(folder: File): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext(PREFIX) { exchange ->
            val name = exchange.requestURI.path.removePrefix(PREFIX)
            val file = File(folder, name)
            if (Regex("\\d+/\\d+\\.png").matches(name) && file.isFile) {
                val bytes = file.readBytes()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
