// Stand-in for the OpenStreetMap tile server (GET /{z}/{x}/{y}.png), which can't be reached here: a plain local HTTPS
// server, not a map. Every tile is the same 256x256 PNG of one solid colour, drawn with java.awt at start; other paths
// get 404. The app reaches it unchanged by host name: the JVM's hosts file (-Djdk.net.hosts.file) maps
// tile.openstreetmap.org to a loopback address, which this server binds, and the trust store
// (-Djavax.net.ssl.trustStore) holds server.crt; server.p12 holds its key. Used by the tests and the start command;
// main() runs it as its own process.
package com.braretix.coachsante.stubs.tiles

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object TileStandIn {
    const val HOST = "tile.openstreetmap.org"
    const val COLOR = 0xFFE8E4D8.toInt()
    private val PASS = "changeit".toCharArray()
    private val PATH = Regex("/\\d+/\\d+/\\d+\\.png")
    private var server: HttpsServer? = null

    /** Paths requested, newest last. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val png: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(COLOR); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun dir(): File = listOf(File("stubs/tiles"), File("../stubs/tiles")).first { it.isDirectory }

    /** Starts on the address that the hosts file gives [HOST]; call it before Robolectric puts Conscrypt first. */
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        File(dir(), "server.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        ctx.createSSLEngine()
        png // drawn now, before Robolectric loads
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += path
        if (ex.requestMethod != "GET" || !PATH.matches(path)) {
            ex.sendResponseHeaders(404, -1); ex.close(); return
        }
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.use { it.write(png) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toIntOrNull() ?: 443)
        println("OpenStreetMap tile stand-in on https://$HOST/{z}/{x}/{y}.png")
    }
}
