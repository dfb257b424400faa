// Stand-in for the game's server: a plain HTTP server on this machine (127.0.0.1) that answers the
// calls the app makes. start() points the app's server setting (Constants.serverUrl) at it. The
// payment server always refuses.
package se.bellelix.runbit.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

object GameServer {

    private var server: HttpServer? = null

    @JvmStatic
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/payment/") { exchange -> answer(exchange, 402, "payment required") }
            it.start()
            server = it
        }
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty("runbit.server", url)
        return url
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
