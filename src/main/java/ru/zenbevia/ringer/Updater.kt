/*
 * Downloads an APK into the cache directory as update.apk and hands it to the platform
 * PackageInstaller as an update of this same package. The UI path (start, then install) first
 * checks the install-unknown-apps permission. If that permission is missing, it remembers the URL
 * and opens the settings screen, and resume finishes the job afterwards. The background path does
 * the same work on the caller's thread without progress. Both paths share the busy flag, so only
 * one download or install runs at a time. The installer reports the session result to
 * UpdateReceiver.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Скачиваем APK и ставим через PackageInstaller. */
object Updater {

    /**
     * Set under the object lock in install and background and cleared when their work ends, so a
     * second request while one runs is refused.
     */
    @Volatile var busy = false
    @Volatile var foreground = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only when start sends the user to settings, and consumed by resume.
     */
    private var waitingUrl: String? = null

    /** старт из UI: нет разрешения — пошлёт в настройки, после возврата продолжит resume. */
    fun start(act: Activity, url: String, progress: (Int) -> Unit, done: (String?) -> Unit) {
        // A busy updater returns without ever calling done.
        if (busy) return
        if (!act.packageManager.canRequestPackageInstalls()) {
            waitingUrl = url
            Toast.makeText(act, "Разрешите установку — и обновление продолжится", Toast.LENGTH_LONG).show()
            try {
                act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${act.packageName}")))
            } catch (e: Exception) { // нет такого окна настроек — ставим как есть
                // The settings screen could not open, so the install is tried anyway.
                waitingUrl = null
                install(act, url, progress, done)
            }
            return
        }
        install(act, url, progress, done)
    }

    /** вернулись из настроек — доустановим обновление сами. */
    fun resume(act: Activity, progress: (Int) -> Unit, done: (String?) -> Unit) {
        // With no pending URL this does nothing, so resume only acts after start opened settings.
        val url = waitingUrl ?: return
        waitingUrl = null
        if (act.packageManager.canRequestPackageInstalls()) install(act, url, progress, done)
        else done("Без разрешения на установку обновиться нельзя")
    }

    /**
     * The worker thread gets the application context, not the activity.
     */
    private fun install(act: Activity, url: String, progress: (Int) -> Unit, done: (String?) -> Unit) =
        install(act.applicationContext, url, progress, done)

    fun install(app: Context, url: String, progress: (Int) -> Unit, done: (String?) -> Unit) {
        // Check and set happen under one lock, so two callers cannot both pass.
        synchronized(this) { if (busy) return; busy = true }
        Thread {
            var err: String? = null
            try {
                val f = File(app.cacheDir, "update.apk")
                // Download and commit run on a new thread, and progress is posted to the main
                // looper.
                download(url, f) { p -> main.post { progress(p) } }
                commit(app, f)
            } catch (e: Exception) {
                err = e.message ?: "Не получилось обновить"
            }
            // busy is cleared before done is posted, so the done callback may start another
            // update.
            busy = false
            main.post { done(err) }
        }.start()
    }

    /** Фоновое обновление: без разрешения на установку ничего не делает.
     *  true = всё ушло. */
    fun background(c: Context, v: Net.Version): Boolean {
        // Blocks the calling thread, and returns false when another update is running.
        synchronized(this) { if (busy || !c.packageManager.canRequestPackageInstalls()) return false; busy = true }
        return try {
            val f = File(c.cacheDir, "update.apk")
            download(v.url, f) {}
            commit(c.applicationContext, f)
            true
        } catch (e: Exception) {
            false
        } finally {
            busy = false
        }
    }

    private fun download(url: String, f: File, progress: (Int) -> Unit) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15000
            c.readTimeout = 60000
            // This exception is not an IOException, so its message reaches the caller unchanged.
            if (c.responseCode != 200) throw Exception("Сервер не отдал обновление (${c.responseCode})")
            val total = c.contentLengthLong
            var done = 0L
            c.inputStream.use { ins ->
                FileOutputStream(f).use { outs ->
                    val buf = ByteArray(65536)
                    var n: Int
                    var pct = -1
                    while (ins.read(buf).also { n = it } >= 0) {
                        outs.write(buf, 0, n)
                        done += n
                        // For example, with total 2,000,000 and done 500,000 this gives 25. An
                        // unknown length (-1) keeps it at 0, and progress fires only when the
                        // percent changes.
                        val p = if (total > 0) (done * 100 / total).toInt() else 0
                        if (p != pct) { pct = p; progress(p) }
                    }
                }
            }
            // A stream that ended early against a known length counts as failed.
            if (total > 0 && done != total) throw Exception("Обновление скачалось не целиком — нажмите ещё раз")
        } catch (e: IOException) {
            // Every IOException, including file write errors, is reported with this network
            // message.
            throw Exception("Нет связи с сервером — проверьте Wi-Fi")
        } finally {
            c.disconnect()
        }
    }

    private fun commit(ctx: Context, f: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // On S and newer the session asks to install without a user confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite("app.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out, 65536) }
                    session.fsync(out)
                }
                // S and newer require explicit mutability, and FLAG_MUTABLE lets the installer add
                // its result extras. The session id serves as the request code.
                val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                    PendingIntent.FLAG_UPDATE_CURRENT
                val pi = PendingIntent.getBroadcast(ctx, id,
                    Intent(ctx, UpdateReceiver::class.java), flags)
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) { installer.abandonSession(id); throw e }
    }
}
