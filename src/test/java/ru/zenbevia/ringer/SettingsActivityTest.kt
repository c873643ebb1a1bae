/*
 * Drives the settings screen against a local HTTP server and checks what it saves and schedules.
 * The server records every requested path and accepts only the bearer code "good"; anything else
 * gets 401 with a JSON error. open() points Prefs at the server before the activity is built, and
 * await() runs the main looper so results posted from background work reach the views. Clicks find
 * views by their visible text, so changing a label changes these tests.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val c = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which site reads back after binding.
     */
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            got += x.requestURI.path
            val ok = x.requestHeaders.getFirst("Authorization") == "Bearer good"
            val b = (if (ok) "{}" else """{"error":"Неверный код"}""").toByteArray()
            x.sendResponseHeaders(if (ok) 200 else 401, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }
    private val site = "http://127.0.0.1:${srv.address.port}"

    @After fun stop() = srv.stop(0)

    /**
     * Buttons are TextViews too, so this finds buttons and labels alike, and the first match wins.
     */
    private fun Activity.find(t: String) = window.decorView.all().firstOrNull { it is TextView && it.text.contains(t) }
    private fun Activity.click(t: String) = find(t)!!.performClick()
    private fun open(): Activity {
        // The server is set before the activity is built, so everything it reads from Prefs
        // already points at the local server.
        Prefs.setServer(c, site)
        return Robolectric.buildActivity(SettingsActivity::class.java, Intent(c, SettingsActivity::class.java)).setup().get()
    }
    /**
     * Polls for up to 10 s, sleeping 10 ms and then running queued main-thread work each round.
     * The assertion message is the text that never appeared.
     */
    private fun Activity.await(t: String) {
        val end = System.currentTimeMillis() + 10_000
        while (find(t) == null) {
            assertTrue(t, System.currentTimeMillis() < end)
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun linkAndSync() {
        Host.install()
        val a = open()
        val code = a.window.decorView.all().first { it is EditText } as EditText
        code.setText("bad")
        // The bad code stops at the ping, so no sync request is made for it.
        a.click("Связать и синхронизировать")
        a.await("Не получилось: Неверный код")
        code.setText(" good ")
        a.click("Связать и синхронизировать")
        a.await("Готово · контактов: +0, заметок: +0")
        // The paths arrive in order: the failed ping, then a ping and a sync for the good code.
        assertEquals(listOf("/api/ping", "/api/ping", "/api/sync"), got)
        // The code is saved trimmed.
        assertEquals("good", Prefs.code(c))
    }

    @Test fun optionsAndLastCrash() {
        // A crash file written before the screen opens is what the "Последняя ошибка" section
        // shows.
        File(c.filesDir, "crash_last.txt").writeText("IllegalStateException: сбой")
        val a = open()
        a.click("Открыть сайт")
        assertEquals("$site/app", shadowOf(a).nextStartedActivity.dataString)
        a.click("Отвечать голосом")
        // One click turns voice replies off, so they start out on.
        assertFalse(Prefs.speak(c))
        a.click("5 с")
        assertEquals(5, Prefs.confirmSec(c))
        a.click("сразу")
        assertEquals(0, Prefs.confirmSec(c))
        val js = c.getSystemService(JobScheduler::class.java)
        a.click("только по Wi-Fi")
        // Job 1 is the update check, and the Wi-Fi choice reschedules it for unmetered networks.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, js.getPendingJob(1)!!.networkType)
        a.click("Проверять обновления сам")
        // Turning off self-checks cancels job 1 and hides the network choice.
        assertNull(js.getPendingJob(1))
        assertNull(a.find("только по Wi-Fi"))
        // Clicks the crash text and then "Скрыть"; after that, both the section and the stored
        // crash are expected to be gone.
        a.click("сбой")
        a.click("Скрыть")
        assertNull(a.find("Последняя ошибка"))
        assertNull(Crash.last(c))
    }
}
