/*
 * Tests the update offer shown at launch, the "Позже" choice, the full download-and-install path,
 * and download failures, all against a local server. The server serves a version reply and a
 * 70000-byte apk. /short promises 500 bytes but sends 10, and every other path gets 404. until()
 * runs the main looper while polling, and text() finds views by the start of their text.
 */
package ru.zenbevia.ringer

import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * HttpServer.create already binds, so the port is known before start.
     */
    private val base = "http://127.0.0.1:${srv.address.port}"

    @Before fun up() {
        srv.createContext("/") { x ->
            val b = when (x.requestURI.path) {
                "/api/app/version" -> """{"code":8,"name":"1.8","notes":"Быстрее звонки","url":"/ringer.apk"}""".toByteArray()
                "/ringer.apk" -> ByteArray(70000) { it.toByte() }
                "/short" -> ByteArray(10)
                else -> null
            }
            try {
                // A length of -1 tells HttpExchange there is no body. Writing 10 of the 500
                // promised bytes leaves the client with a cut-off body, and any error from that is
                // swallowed.
                x.sendResponseHeaders(if (b == null) 404 else 200, if (x.requestURI.path == "/short") 500 else b?.size?.toLong() ?: -1)
                x.responseBody.write(b ?: ByteArray(0)); x.close()
            } catch (_: Exception) {}
        }
        srv.start(); Prefs.setServer(app, base)
        // Lets the app open install sessions.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun down() { srv.stop(0); shadowOf(app.packageManager).setCanRequestPackageInstalls(false) }

    private fun until(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) { assertTrue(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun text(a: UpdateSheet, s: String) = a.window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(s) }

    @Test fun launcherOffersSheetLaterWaitsUpdateInstalls() {
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        var offer: Intent? = null
        // nextStartedActivity removes each intent it returns, so other starts are skipped while
        // waiting for the sheet.
        until { offer = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == UpdateSheet::class.java.name }; offer != null }
        var sheet = Robolectric.buildActivity(UpdateSheet::class.java, offer).setup().get()
        assertTrue(text(sheet, "Вышла версия 1.8") != null && text(sheet, "Быстрее звонки") != null)
        text(sheet, "Позже")!!.performClick()
        assertTrue(sheet.isFinishing)
        // "Позже" postpones by one day, checked to within a minute.
        assertEquals(System.currentTimeMillis() + 86_400_000.0, Prefs.updateLater(app).toDouble(), 60_000.0)
        main.pause().resume()
        // Drains every started intent and expects none for the sheet, because the postponement
        // holds on resume.
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == UpdateSheet::class.java.name })

        // The stored version is reset and the sheet is built again from the same intent; the test
        // then waits for the "Обновить" button.
        Prefs.setNewVersion(app, 0)
        sheet = Robolectric.buildActivity(UpdateSheet::class.java, offer).setup().get()
        until { text(sheet, "Обновить") != null }
        text(sheet, "Обновить")!!.performClick()
        until { text(sheet, "Устанавливаю") != null }
        // The whole file is reported as downloaded before installing starts.
        assertEquals(100, sheet.window.decorView.all().filterIsInstance<ProgressBar>().single().progress)
        // The file lands as update.apk in cacheDir at full length, followed by one session.
        assertEquals(70000L, File(app.cacheDir, "update.apk").length())
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun downloadFailsOnBadStatusShortBodyOrNoServer() {
        for ((url, msg) in listOf("$base/none" to "(404)", "$base/short" to "не целиком", "http://127.0.0.1:1/x" to "Нет связи")) {
            // "-" stands for no error callback yet, since err itself is nullable.
            var err: String? = "-"
            // Passes an empty second callback and a third that records the error text.
            Updater.install(app, url, {}, { err = it })
            until { err != "-" }
            // A 404 reports its status, a short body reports "не целиком", and no server reports
            // "Нет связи".
            assertTrue(err, err!!.contains(msg))
        }
        // None of the failed downloads opens an install session.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
