// A stand-in for the app's two remote hosts, media.feed.example (the feed) and
// media.archive-host.example (the archive): a small HTTPS server on port 443 of this machine that
// serves the sample files under stubs/data/<host>/ by path, with Range requests. The JVM that runs
// Robolectric points both names at it (a hosts file) and trusts its certificate (a trust store);
// pom.xml makes both. Tests call start() in @Before and stop() in @After; stopping it while the app
// runs makes both hosts unreachable (connections are refused).
package li.ansel.podcast.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIn {
    private val data = File(System.getProperty("stubs.data", "stubs/data"))
    private val keystore = File(System.getProperty("stubs.keystore", "target/tls/server.p12"))
    private val types = mapOf(
        "xml" to "application/rss+xml; charset=utf-8", "json" to "application/json; charset=utf-8",
        "vtt" to "text/vtt; charset=utf-8", "txt" to "text/plain; charset=utf-8",
        "mp3" to "audio/mpeg", "png" to "image/png",
    )
    private var server: HttpsServer? = null

    fun start() {
        stop()
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        // Robolectric installs Conscrypt as the first provider and the app's clients use it; a
        // server on the JDK's own TLS would have its connections reset.
        val tls = SSLContext.getInstance("TLS", "Conscrypt").apply { init(managers, null, null) }
        server = bind().apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
            createContext("/") { serve(it) }
            start()
        }
    }

    /** Port 443 is one per machine: while another run of the tests holds it, this waits its turn. */
    private fun bind(): HttpsServer {
        repeat(600) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
            } catch (_: BindException) {
                Thread.sleep(500)
            }
        }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
    }

    /** Stops serving: both hosts then refuse connections until the next start(). */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) = exchange.use { ex ->
        val root = File(data, ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')).canonicalFile
        val file = File(root, ex.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return ex.sendResponseHeaders(404, -1)
        val bytes = file.readBytes()
        ex.responseHeaders.add("Content-Type", types[file.extension] ?: "application/octet-stream")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // bytes=from-to, bytes=from- or bytes=-suffix; anything else is served whole
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
            ?.destructured?.takeIf { (a, b) -> a.isNotEmpty() || b.isNotEmpty() }
        var from = 0
        var to = bytes.size - 1
        if (range != null) {
            val (a, b) = range
            if (a.isEmpty()) from = maxOf(0, bytes.size - b.toInt()) else {
                from = a.toInt()
                if (b.isNotEmpty()) to = minOf(to, b.toInt())
            }
            if (from > to) {
                ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                return ex.sendResponseHeaders(416, -1)
            }
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        }
        val count = to - from + 1
        val head = ex.requestMethod == "HEAD"
        if (head) ex.responseHeaders.add("Content-Length", "$count")
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (head || count == 0) -1 else count.toLong())
        if (!head) ex.responseBody.write(bytes, from, count)
    }
}
