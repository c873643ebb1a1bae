/*
 * Tests how Net turns HTTP replies into results or NetError messages. Each test instance starts
 * its own loopback HttpServer. The server records the method, URI, Authorization header and body
 * as one string, and answers with the current status and reply. link points Prefs at the server
 * with code k1 before each test, and stop shuts the server down afterwards.
 */
package ru.zenbevia.ringer

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val c = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<String>()
    private var status = 200
    private var reply = ""
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            got += "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Authorization")} " +
                x.requestBody.readBytes().decodeToString()
            val b = reply.toByteArray()
            // An empty reply is sent with length -1, meaning no body.
            x.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }

    @Before fun link() { Prefs.setServer(c, "http://127.0.0.1:${srv.address.port}"); Prefs.setCode(c, "k1") }
    @After fun stop() = srv.stop(0)

    /**
     * Runs the call expecting a NetError and returns its message.
     */
    private fun err(f: () -> Unit) = assertThrows(NetError::class.java) { f() }.message

    @Test fun replyByStatus() {
        reply = """{"ok":1}"""
        assertEquals(1, Net.ping(c).getInt("ok"))
        // A GET with no body leaves a trailing space; the code is sent as a bearer token.
        assertEquals("GET /api/ping Bearer k1 ", got[0])
        status = 401; reply = """{"error":"Неверный код"}"""
        // On 401 the server's error text becomes the message, for ping and sync alike.
        assertEquals("Неверный код", err { Net.ping(c) })
        assertEquals("Неверный код", err { Net.sync(c, JSONObject()) })
        status = 500; reply = "oops"
        // A body that isn't JSON falls back to a message carrying the status code.
        assertEquals("Сервер ответил ошибкой 500", err { Net.ping(c) })
        // Binding port 0 and then closing it yields a port nothing listens on, so these calls fail
        // to connect.
        val closed = ServerSocket(0).use { it.localPort }
        Prefs.setServer(c, "http://127.0.0.1:$closed")
        assertEquals("Нет связи с сервером", err { Net.ping(c) })
        assertEquals("Нет связи с сервером", err { Net.sync(c, JSONObject()) })
    }

    @Test fun crashReport() {
        Net.crash(c, "стек\nat Main")
        // The crash text is posted as the raw body.
        assertEquals("POST /api/crash Bearer k1 стек\nat Main", got.single())
        status = 503
        assertEquals("Сервер ответил ошибкой 503", err { Net.crash(c, "x") })
    }
}
