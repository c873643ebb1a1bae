package ru.zenbevia.ringer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Папки контактов + какой контакт в какой папке.
// Хранятся ЛОКАЛЬНО и синхронизируются через сервер:
// LWW с отметкой времени at — кто свежее, тот и правда.
object Folders {
    private fun p(c: Context): SharedPreferences = c.getSharedPreferences("folders", Context.MODE_PRIVATE)

    /**
     * Stored JSON that fails to parse is treated as no assignments instead of throwing.
     */
    private fun loadMap(c: Context): JSONObject =
        try { JSONObject(p(c).getString("of", "{}")) } catch (_: Exception) { JSONObject() }

    // Видимые папки (пустые имена отбрасываются).
    fun names(c: Context): List<String> {
        val a = try { JSONArray(p(c).getString("names", "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    }

    fun at(c: Context) = p(c).getLong("at", 0L)

    // Папка контакта по номеру (null = ни в какой папке).
    fun of(c: Context, number: String): String? {
        val k = numKey(number)
        // Numbers that give an empty key are never looked up or stored.
        if (k.isEmpty()) return null
        return loadMap(c).optString(k, "").ifEmpty { null }
    }

    /**
     * Every local change stamps at with the current time, so it beats any server copy with an
     * older at. Names are deduplicated here.
     */
    private fun save(c: Context, names: List<String>, map: JSONObject, at: Long = System.currentTimeMillis()) {
        p(c).edit().putString("names", JSONArray(names.distinct()).toString())
            .putString("of", map.toString()).putLong("at", at).apply()
    }

    // Назначить контакт в папку (folder = null или пусто — убрать из папки).
    fun set(c: Context, number: String, folder: String?) {
        val k = numKey(number)
        if (k.isEmpty()) return
        val map = loadMap(c)
        if (folder.isNullOrBlank()) map.remove(k) else map.put(k, folder)
        // Assigning a contact to a folder that is not yet listed also adds that folder to names.
        save(c, if (!folder.isNullOrBlank()) names(c) + folder else names(c), map)
    }

    fun add(c: Context, name: String) {
        if (name.isBlank()) return
        save(c, names(c) + name.trim(), loadMap(c))
    }

    // Переименовать папку; пустое имя = удалить папку и убрать из неё контакты.
    fun rename(c: Context, from: String, to: String?) {
        val map = loadMap(c)
        // Keys are copied to a list first because entries are removed from the map inside the
        // loop.
        for (k in map.keys().asSequence().toList()) {
            if (map.optString(k) == from) {
                if (to.isNullOrBlank()) map.remove(k) else map.put(k, to.trim())
            }
        }
        // A blank target drops the folder from names. Otherwise the new name takes the old one's
        // position.
        val ns = names(c).mapNotNull { if (it == from) to?.trim()?.ifEmpty { null } else it }
        save(c, ns, map)
    }

    // Для сквозной синхронизации: собственное состояние и слияние по at.
    fun toJson(c: Context): JSONObject =
        JSONObject().put("names", JSONArray(names(c))).put("of", loadMap(c)).put("at", at(c))

    fun fromServer(c: Context, j: JSONObject?) {
        // Only strictly newer server state replaces local; an equal at keeps local. A missing at
        // reads as 0, so that state is never applied.
        if (j == null || j.optLong("at") <= at(c)) return
        val a = j.optJSONArray("names") ?: JSONArray()
        val ns = (0 until a.length()).map { a.optString(it) }
        // Keeps the server's at, so the local and server stamps match after the merge.
        save(c, ns, j.optJSONObject("of") ?: JSONObject(), j.optLong("at"))
    }
}
