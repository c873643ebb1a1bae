/*
 * A blocking HTTP client for the app's server. Each request opens a connection to Prefs.server
 * plus a path and sends Prefs.code as a bearer token. read turns the reply into a JSONObject or
 * throws NetError. bg runs such work on a new thread and posts the result or error message back to
 * the main thread.
 */
package ru.zenbevia.ringer

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Net {
    /**
     * Tied to the main looper, so every done callback runs on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // фон → обратно в главный поток; ошибки перехватываем сами
    fun <T> bg(work: () -> T, done: (T?, String?) -> Unit) {
        Thread {
            // done gets (result, null) on success or (null, message) on any Exception, and an
            // exception without a message gets a default text.
            try { val r = work(); main.post { done(r, null) } }
            catch (e: Exception) { main.post { done(null, e.message ?: "Не получилось") } }
        }.start()
    }

    private fun open(c: Context, path: String, method: String, readMs: Int): HttpURLConnection {
        val h = URL(Prefs.server(c) + path).openConnection() as HttpURLConnection
        h.requestMethod = method
        h.connectTimeout = 8000
        h.readTimeout = readMs
        h.setRequestProperty("Authorization", "Bearer ${Prefs.code(c)}")
        return h
    }

    private fun read(h: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request, so an IOException here is reported as no
        // connection.
        val code = try { h.responseCode } catch (_: IOException) { throw NetError("Нет связи с сервером") }
        val text = (if (code in 200..299) h.inputStream else h.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        // A body that cannot be parsed becomes an empty object, so a 502 with an HTML body falls
        // back to the generic status-code message.
        if (code !in 200..299) throw NetError(json.optString("error").ifEmpty { "Сервер ответил ошибкой $code" })
        return json
    }

    private fun post(c: Context, path: String, body: JSONObject, readMs: Int = 30000): JSONObject {
        val h = open(c, path, "POST", readMs)
        try {
            try {
                h.doOutput = true
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A write failure maps to the same no-connection NetError, and disconnect still
                // runs in finally.
                h.outputStream.use { it.write(body.toString().toByteArray()) }
            } catch (e: IOException) { throw NetError("Нет связи с сервером") }
            return read(h)
        } finally { h.disconnect() }
    }

    fun ping(c: Context): JSONObject {
        val h = open(c, "/api/ping", "GET", 15000)
        try { return read(h) } finally { h.disconnect() }
    }

    // единый обмен с сервером через /api/sync.
    fun sync(c: Context, body: JSONObject): JSONObject = post(c, "/api/sync", body, 60000)

    // свободная команда: текст, имена контактов и контекст уходят на /api/assistant.
    fun assistant(c: Context, text: String, names: JSONArray, context: JSONObject): JSONObject =
        post(c, "/api/assistant", JSONObject().put("text", text).put("contacts", names).put("context", context), 20000)

    // отчёт о падении приложения на сервер.
    fun crash(c: Context, text: String) {
        val h = open(c, "/api/crash", "POST", 15000)
        try {
            h.doOutput = true
            h.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            h.outputStream.use { it.write(text.toByteArray()) }
            // The reply is discarded, and read is called only so that a non-2xx status still
            // throws.
            read(h)
        } finally { h.disconnect() }
    }

    // Проверка обновления: версия с сервера + ссылка на APK на том же сервере.
    class Version(val code: Int, val name: String, val notes: String, val url: String)

    fun version(c: Context): Version {
        val h = open(c, "/api/app/version", "GET", 15000)
        try {
            val j = read(h)
            // url is a path on the same server that is joined after Prefs.server, and /ringer.apk
            // is used when it is missing.
            val path = j.optString("url", "/ringer.apk")
            return Version(j.optInt("code"), j.optString("name"), j.optString("notes"),
                Prefs.server(c) + path)
        } finally { h.disconnect() }
    }
}
