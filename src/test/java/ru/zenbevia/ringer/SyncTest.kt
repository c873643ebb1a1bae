/*
 * Runs a full two-way sync against a local /api/sync endpoint. Each request body is parsed and
 * kept in sent. Every reply uses the current status and reply fields, which the test changes
 * between Sync.run calls to cover a first merge, a repeat that adds nothing, and a 401.
 */
package ru.zenbevia.ringer

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val c = RuntimeEnvironment.getApplication()
    private val sent = mutableListOf<JSONObject>()
    private var status = 200
    private var reply = ""
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/sync") { x ->
            sent += JSONObject(x.requestBody.readBytes().decodeToString())
            val b = reply.toByteArray()
            x.sendResponseHeaders(status, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }

    @After fun stop() = srv.stop(0)

    @Test fun upAndDown() {
        Host.install()
        Prefs.setServer(c, "http://127.0.0.1:${srv.address.port}")
        // Local data to upload: a starred contact, a note and a folder, each under a different
        // spelling of one number.
        Host.contact(1, "Мама", "+7 916 123-45-67", starred = true)
        Notes.add(c, "89161234567", "купить хлеб", 1000)
        Folders.set(c, "89161234567", "Семья")
        // at marks the local folder state, and the reply uses at + 1 so the server's folders count
        // as newer and replace the local ones.
        val at = Folders.at(c)
        val note = """{"number":"+79035556677","at":5,"text":"перезвонит"}"""
        reply = """{"notes":[$note],"contacts":[{"name":"Петя","numbers":["89035556677","84951112233"]},
            {"name":"Двойник","numbers":["89161234567"]}],
            "folders":{"names":["Работа"],"of":{"9035556677":"Работа"},"at":${at + 1}}}"""
        // Only Петя is new; Двойник has a number Мама already holds, so it adds no contact. That
        // is why the count is +1 and there are two contacts in total.
        assertEquals("контактов: +1, заметок: +1", Sync.run(c))
        val up = sent[0]
        assertEquals("""[{"name":"Мама","numbers":["+7 916 123-45-67"],"starred":true}]""", up["contacts"].toString())
        // Notes and folder keys go up as number keys, while contact numbers go up as they were
        // entered.
        assertEquals("""[{"number":"9161234567","at":1000,"text":"купить хлеб"}]""", up["notes"].toString())
        assertEquals("""{"names":["Семья"],"of":{"9161234567":"Семья"},"at":$at}""", up["folders"].toString())
        assertEquals("перезвонит", Notes.last(c, "89035556677")!!.text)
        // A lookup by either of Петя's numbers returns both, in server order.
        assertEquals(listOf("89035556677", "84951112233"), Data.byNumber(c, "84951112233")!!.numbers)
        assertEquals(2, Data.contacts(c).size)
        assertEquals(listOf("Работа"), Folders.names(c))
        assertEquals("Работа", Folders.of(c, "+79035556677"))
        assertEquals("контактов: +1, заметок: +1", Prefs.syncNote(c))
        assertTrue(Prefs.lastSync(c) > 0)

        // The same note again adds nothing, and folders with at 1 are older than the local ones,
        // so the names stay "Работа".
        reply = """{"notes":[$note],"folders":{"names":["Старое"],"at":1}}"""
        assertEquals("контактов: +0, заметок: +0", Sync.run(c))
        assertEquals(listOf("Работа"), Folders.names(c))

        status = 401; reply = """{"error":"Неверный код"}"""
        // The server's error field becomes the NetError message.
        assertEquals("Неверный код", assertThrows(NetError::class.java) { Sync.run(c) }.message)
    }
}
