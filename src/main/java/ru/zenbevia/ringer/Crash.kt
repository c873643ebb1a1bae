package ru.zenbevia.ringer

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

/**
 * Перехват необработанных крашей: при падении текст ошибки
 * сохраняется на диск и показывается на экране ошибки.
 */
object Crash {

    private fun lastFile(c: Context) = File(c.filesDir, "crash_last.txt")

    /** Ставим ловушку. */
    fun install(app: Context) {
        // Errors inside this handler are swallowed so that the process is still killed below and
        // the handler never returns.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // The trace is cut to 20000 characters to bound both the file and the intent
                // extra.
                val report = "Рингер 1.7 · Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT}) · " +
                        "${Build.MANUFACTURER} ${Build.MODEL} · поток ${t.name}\n" +
                        sw.toString().take(20000)
                // The report is saved before the screen opens, so CrashActivity can still read it
                // through Crash.last if the extra is missing.
                lastFile(app).writeText(report)
                // показываем экран ошибки
                app.startActivity(Intent(app, CrashActivity::class.java)
                    .putExtra("text", report)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            } catch (ignored: Throwable) { /* не роняем и обработчик */ }
            // The process is ended explicitly with exit code 10. A Context that is not an Activity
            // also needs NEW_TASK to start the screen.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
    }

    /** Если сохранён текст ошибки — вернём его (иначе null). */
    fun last(c: Context): String? = lastFile(c).takeIf { it.exists() }?.readText()

    /** Удаляем сохранённый текст ошибки. */
    fun forget(c: Context) { lastFile(c).delete() }
}
