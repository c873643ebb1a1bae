/*
 * Tests the crash screen's text, share, copy and close actions, and CrashReport's upload of a
 * leftover report. The companion starts a loopback HttpServer that queues each request as its URI
 * and body and answers with the current status. up points the ringer.crash property at that
 * server's port before any test runs, and down stops the server after the last test.
 */
package ru.zenbevia.ringer

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

// Own sandbox: CrashReport reads ringer.crash once, when its class first loads.
@Config(instrumentedPackages = ["ru.zenbevia.ringer.crashtest"])
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    companion object {
        /**
         * A blocking queue lets a test wait, with a timeout, for uploads made on other threads;
         * poll returns null on timeout, which fails the assertion.
         */
        val got = LinkedBlockingQueue<String>()
        /**
         * Read on the server's threads and set by the test, hence volatile; the starting value of
         * 500 makes the first upload fail.
         */
        @Volatile var status = 500
        /**
         * Port 0 lets the system pick a free port, which is read back through srv.address.
         */
        val srv: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val s = status
                got += "${x.requestURI} " + x.requestBody.readBytes().decodeToString()
                // A length of -1 sends the status with no body.
                x.sendResponseHeaders(s, -1); x.close()
            }
            start()
        }
        @BeforeClass @JvmStatic fun up() { System.setProperty("ringer.crash", "http://127.0.0.1:${srv.address.port}") }
        @AfterClass @JvmStatic fun down() = srv.stop(0)
    }

    private val c = RuntimeEnvironment.getApplication()

    /**
     * Buttons are TextViews, so this list includes them as well.
     */
    private fun texts(v: View) = v.all().filterIsInstance<TextView>()

    @Test fun crashScreen() {
        val text = "Рингер 1.7 · поток main\njava.lang.IllegalStateException: сбой"
        val a = Robolectric.buildActivity(CrashActivity::class.java, Intent(c, CrashActivity::class.java)
            .putExtra("text", text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Keyed by text, so each button can be fetched by its label.
        val views = texts(a.window.decorView).associateBy { it.text.toString() }
        assertTrue(text in views)
        views["Поделиться"]!!.performClick()
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(text, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        views["Скопировать"]!!.performClick()
        assertEquals(text, c.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        views["Закрыть"]!!.performClick()
        assertTrue(a.isFinishing)

        // Opened with no extra, the screen is expected to show crash_last.txt from filesDir
        // instead.
        File(c.filesDir, "crash_last.txt").writeText("сохранённый текст")
        val b = Robolectric.buildActivity(CrashActivity::class.java).setup().get()
        assertTrue(texts(b.window.decorView).any { it.text.toString() == "сохранённый текст" })
    }

    @Test fun leftoverReportSentAtStartAndKeptUntil2xx() {
        val f = File(c.filesDir, "crash-report.txt")
        f.writeText("ringer 1.7\nстек")
        // The server still answers 500 here, so this first upload fails and the file must stay for
        // the next init.
        CrashReport.init(c, "ringer")
        // The request path carries the app name as a query parameter, and the body is the file's
        // text unchanged.
        assertEquals("/crash?app=ringer ringer 1.7\nстек", got.poll(10, SECONDS))
        // Now a 2xx answer: the second init resends the same file and is then expected to delete
        // it.
        status = 204
        CrashReport.init(c, "ringer")
        assertEquals("/crash?app=ringer ringer 1.7\nстек", got.poll(10, SECONDS))
        val end = System.currentTimeMillis() + 10_000
        // Deletion may lag behind the response, so the test waits up to ten seconds for the file
        // to go.
        while (f.exists()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10) }
    }
}
