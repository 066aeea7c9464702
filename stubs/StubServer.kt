// Stand-in for the update server and the telemetry ingest server, which can't be had here: real
// HTTP on loopback (the JDK's com.sun.net.httpserver) that serves given files and keeps what is
// posted. While one runs, every https URL the app opens is routed to it, so no test reaches the
// internet and the app's own URLs (R.string.update_json_url, TelemetryConfig.BASE_URL) stay.
package com.lorrizo.drive.stubs

import com.lorrizo.drive.TelemetryConfig
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class StubServer : AutoCloseable {
    data class Post(val path: String, val body: String)

    /** What the ingest endpoints accepted (right token), in arrival order. */
    val posts = CopyOnWriteArrayList<Post>()
    /** Paths of the GETs received, in arrival order: lets a test count update checks. */
    val gets = CopyOnWriteArrayList<String>()
    /** The status the ingest endpoints answer with; set an error status to refuse uploads. */
    @Volatile var postStatus = 200
    /** While set, accepted posts wait (up to 10 s) for it before answering: an upload kept in flight. */
    @Volatile var hold: CountDownLatch? = null
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, reply) = when (exchange.requestMethod) {
                "GET" -> { gets += path; files[path]?.let { 200 to it } ?: (404 to ByteArray(0)) }
                "POST" -> {
                    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    when {
                        path != "/v1/telemetry" && path != "/v1/error" -> 404 to ByteArray(0)
                        exchange.requestHeaders.getFirst("X-Ingest-Token") != TelemetryConfig.INGEST_TOKEN -> 401 to ByteArray(0)
                        else -> {
                            posts += Post(path, body)
                            hold?.await(10, TimeUnit.SECONDS)
                            postStatus to "{}".toByteArray()
                        }
                    }
                }
                else -> 405 to ByteArray(0)
            }
            exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        routeHttpsHere(server.address.port)
    }

    fun serve(path: String, bytes: ByteArray) { files[path] = bytes }

    /** Stops answering; later requests fail to connect, as with a server that is down. */
    override fun close() {
        server.stop(0)
    }

    companion object {
        private const val PORT_PROPERTY = "bydrive.stub.port"

        /**
         * The JVM takes one URL handler factory for its lifetime, while Robolectric loads this class
         * anew in each sandbox: the port is kept in a system property the installed handler reads.
         * https://updates.example/bydrive/update.json?t=1 becomes http://127.0.0.1:PORT/bydrive/update.json?t=1.
         */
        private fun routeHttpsHere(port: Int) {
            val first = System.getProperty(PORT_PROPERTY) == null
            System.setProperty(PORT_PROPERTY, port.toString())
            if (!first) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        val to = System.getProperty(PORT_PROPERTY)?.toInt() ?: throw IOException("no stand-in server")
                        return URL("http", "127.0.0.1", to, url.file).openConnection()
                    }
                }
            }
        }
    }
}
