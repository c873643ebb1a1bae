/*
 * Starts the launcher activity for real and captures its first screen. The server address and code
 * can be passed as system properties. The main looper is then pumped for a fixed five seconds so
 * network replies get posted. Finally the decor view is drawn into a bitmap and written as a PNG,
 * next to a one-line summary.
 */
package ru.zenbevia.ringer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the launcher does and saves the first screen to target/screenshot.png (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Without the property, Prefs keep whatever they already hold.
        System.getProperty("ringer.server")?.let { Prefs.setServer(app, it) }
        System.getProperty("ringer.code")?.let { Prefs.setCode(app, it) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is taken from the launch intent, so whichever activity the manifest marks as
        // launcher is the one started.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup().get()
        // Let the first sync and update check reach the server and come back.
        val until = System.currentTimeMillis() + 5000
        // This always waits the full five seconds and does not stop early when the work is done.
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val v = activity.window.decorView
        // NATIVE graphics mode makes drawing produce real pixels; the width and height come from
        // the layout pass done in setup.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The path is relative to the working directory, and outputStream fails if the target
        // directory does not exist.
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ringer: ${activity.javaClass.simpleName} started; sync: ${Prefs.syncNote(app)}; screenshot: target/screenshot.png")
    }
}
