/*
 * Sends broadcasts to UpdateReceiver and runs the main looper after each one. It covers the
 * restart after the package is replaced and the PackageInstaller status results.
 * Updater.foreground is a global flag set before each case, because it decides whether a confirm
 * step becomes an activity start or notification 2. Failures end as toasts.
 */
package ru.zenbevia.ringer

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun send(i: Intent) { app.sendBroadcast(i); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * An explicit intent to the receiver carrying only the install status.
     */
    private fun status(st: Int) = Intent(app, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, st)

    @Test fun packageReplacedStartsApp() {
        send(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun installerStatuses() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Updater.foreground = false
        send(status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        // Without EXTRA_INTENT there is nothing to confirm, so nothing is posted.
        assertEquals(0, nm.size())
        send(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(nm.getNotification(2).contentIntent).savedIntent.action)
        // In the background, the confirm intent goes into a notification rather than starting an
        // activity.
        assertNull(shadowOf(app).nextStartedActivity)
        Updater.foreground = true
        send(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // In the foreground, the confirm intent is started directly.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        Updater.foreground = false
        send(status(PackageInstaller.STATUS_SUCCESS))
        // Success shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())
        send(status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("Обновление отменено", ShadowToast.getTextOfLatestToast())
        send(status(PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "мало места"))
        // The text carries the status number, 6 for STATUS_FAILURE_STORAGE, and the installer's
        // message.
        assertEquals("Не получилось обновить (6): мало места", ShadowToast.getTextOfLatestToast())
    }
}
