/*
 * Tests the periodic update check against a local server. Its version reply carries the mutable
 * code field, and /ringer.apk returns 3000 zero bytes. One test schedules the job and runs it the
 * way JobScheduler would. The other calls UpdateJob.check directly to trace when a notification is
 * posted, when an install session starts instead, and when the stored version is cleared.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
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
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sys = app.getSystemService(NotificationManager::class.java)
    private val nm = shadowOf(sys)
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var code = 8

    @Before fun up() {
        srv.createContext("/") { x ->
            val b = if (x.requestURI.path == "/ringer.apk") ByteArray(3000)
                else """{"code":$code,"name":"1.$code","notes":"Фикс","url":"/ringer.apk"}""".toByteArray()
            // Any path other than /ringer.apk gets the version JSON.
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.write(b); x.close()
        }
        srv.start(); Prefs.setServer(app, "http://127.0.0.1:${srv.address.port}")
    }

    /**
     * After each test, install permission on the shadow package manager is set back to false.
     */
    @After fun down() { srv.stop(0); shadowOf(app.packageManager).setCanRequestPackageInstalls(false) }

    @Test fun scheduledJobChecksAndNotifies() {
        UpdateJob.schedule(app)
        val info = app.getSystemService(JobScheduler::class.java).getPendingJob(1)!!
        // Job id 1 is periodic and runs UpdateJob.
        assertTrue(info.isPeriodic && info.service.className == UpdateJob::class.java.name)
        val job = Robolectric.buildService(UpdateJob::class.java).create().get()
        // A true result means the work goes on in the background, so the test must wait for
        // jobFinished.
        assertTrue(job.onStartJob(JobParameters(null, null, 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        val end = System.currentTimeMillis() + 10_000
        // Polls up to 10 s for jobFinished, then runs the main looper to flush what the job
        // posted.
        while (!shadowOf(job).isJobFinished) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8, Prefs.newVersion(app))
        // Notification id 2 shows the version name and notes joined by a middle dot.
        val n = nm.getNotification(2)
        assertEquals("Версия 1.8 · Фикс", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(UpdateSheet::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun checkNotifiesOncePerVersionInstallsWhenAllowedOrClears() {
        // The first check notifies for 8, and that notification is cleared so the next count
        // starts at zero.
        UpdateJob.check(app); sys.cancelAll()
        assertEquals(8, UpdateJob.check(app)!!.code)
        // A second check of the same version returns it but does not notify again.
        assertEquals(0, nm.size())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Prefs.setAutoInstall(app, true); code = 9
        // Auto-install is on but installs cannot be requested, so version 9 falls back to a
        // notification.
        UpdateJob.check(app, background = true)
        assertEquals(1, nm.size())
        sys.cancelAll(); shadowOf(app.packageManager).setCanRequestPackageInstalls(true); code = 10
        // With permission, version 10 is downloaded and handed to one installer session, with no
        // notification.
        assertEquals(10, UpdateJob.check(app, background = true)!!.code)
        assertEquals(0, nm.size())
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertEquals(10, Prefs.newVersion(app))
        code = 7
        UpdateJob.check(app)
        // A reply with code 7 clears the stored version to 0.
        assertEquals(0, Prefs.newVersion(app))
        Prefs.setServer(app, "http://127.0.0.1:1")
        // Port 1 refuses connections, so check returns null.
        assertNull(UpdateJob.check(app))
    }
}
