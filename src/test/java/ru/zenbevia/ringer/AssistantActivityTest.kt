/*
 * Robolectric tests for the assistant screen: a typed phrase is submitted with the GO key, and the
 * test checks the countdown, cancel, the immediate action with a zero delay, and single sending.
 * The last test stands up a local HTTP server to check that an unparsed phrase is posted with the
 * contact names and that the server's answer is carried out. Placed calls are read from the shadow
 * `TelecomManager`, sent SMS from the shadow `SmsManager`.
 */
package ru.zenbevia.ringer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AssistantActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the main looper, used to run posted work and to move its clock forward.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private fun calls() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }

    @Before fun setUp() {
        Host.install()
        Host.contact(1, "Мама", "+79160000001")
    }

    /**
     * Opens the activity the way the launcher does, with `ACTION_MAIN` aimed at it.
     */
    private fun open() = Robolectric.buildActivity(AssistantActivity::class.java,
        Intent(Intent.ACTION_MAIN).setComponent(ComponentName(app, AssistantActivity::class.java))).setup().get()

    private fun texts(a: AssistantActivity) = a.window.decorView.texts()

    /**
     * Types into the screen's only text field and submits it with `IME_ACTION_GO`. It then idles
     * and sleeps 10 ms in a loop until `until` holds or 10 s of wall time pass; the real sleeps
     * give background work, such as the HTTP request, time to finish. On failure the assertion
     * message lists every text on screen.
     */
    private fun say(a: AssistantActivity, s: String, until: (List<String>) -> Boolean) {
        a.window.decorView.all().filterIsInstance<EditText>().single().apply { setText(s); onEditorAction(EditorInfo.IME_ACTION_GO) }
        val end = System.currentTimeMillis() + 10_000
        while (!until(texts(a)) && System.currentTimeMillis() < end) { main.idle(); Thread.sleep(10) }
        assertTrue(texts(a).toString(), until(texts(a)))
    }

    /**
     * A three-second countdown: no call yet; after 4 s of looper time the call is placed and the
     * screen is finishing.
     */
    @Test fun typedCallPlacedAfterCountdown() {
        val a = open()
        say(a, "Позвони маме") { "Звоню через 3…" in it }
        assertEquals(emptyList<String>(), calls())
        main.idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("+79160000001"), calls())
        assertTrue(a.isFinishing)
    }

    /**
     * After "Отмена" no call is made even 10 s later. A zero confirm delay makes the call go out
     * without a countdown.
     */
    @Test fun confirmCancelAndZero() {
        val a = open()
        say(a, "Позвони маме") { "Звоню через 3…" in it }
        a.window.decorView.all().filterIsInstance<TextView>().first { it.text == "Отмена" }.performClick()
        main.idleFor(Duration.ofSeconds(10))
        assertTrue(calls().isEmpty() && "Отменено" in texts(a))
        // A new command while a countdown runs stops it.
        say(a, "Позвони маме") { "Звоню через 3…" in it }
        say(a, "Кто мне звонил?") { "Пропущенные" in it }
        main.idleFor(Duration.ofSeconds(10))
        assertTrue(calls().isEmpty())
        Prefs.setConfirmSec(a, 0)
        say(a, "Позвони маме") { calls().isNotEmpty() }
    }

    /**
     * After the five-second countdown the SMS goes out once, with the text capitalised. Pressing
     * any visible "Отправлю сейчас" afterwards must not send it again.
     */
    @Test fun typedSmsSentOnce() {
        val a = open()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        say(a, "Напиши маме, что опоздаю") { "Отправлю через 5…" in it }
        main.idleFor(Duration.ofSeconds(5))
        assertEquals("+79160000001 Опоздаю", sms.lastSentTextMessageParams.let { "${it.destinationAddress} ${it.text}" })
        sms.clearLastSentTextMessageParams()
        a.window.decorView.all().filter { it is TextView && it.text == "Отправлю сейчас" && it.isShown }.forEach { it.performClick() }
        assertEquals(null, sms.lastSentTextMessageParams)
    }

    /**
     * Port 0 lets the system pick a free port. The handler keeps the posted JSON and always
     * answers with a call to "Мама", so the call shows that the server's reply was acted on.
     */
    @Test fun unparsedPhraseGoesToServer() {
        var posted: JSONObject? = null
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/api/assistant") { x ->
            posted = JSONObject(x.requestBody.reader().readText())
            val out = """{"action":"call","name":"Мама"}""".toByteArray()
            x.sendResponseHeaders(200, out.size.toLong()); x.responseBody.use { it.write(out) }
        }
        srv.start()
        try {
            // Code and server address point the client at the local server; a zero delay makes the
            // call go out at once.
            Prefs.setCode(app, "k1"); Prefs.setServer(app, "http://127.0.0.1:${srv.address.port}")
            Prefs.setConfirmSec(app, 0)
            say(open(), "Хочу поговорить с родительницей") { calls().isNotEmpty() }
            assertEquals("Хочу поговорить с родительницей", posted!!.getString("text"))
            assertEquals("Мама", posted!!.getJSONArray("contacts").getString(0))
            assertEquals(listOf("+79160000001"), calls())
        } finally { srv.stop(0) }
    }
}
