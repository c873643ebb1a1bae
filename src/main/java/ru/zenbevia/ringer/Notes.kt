/*
 * Keeps free-text notes about phone numbers in the "notes" SharedPreferences file. Each key comes
 * from numKey and holds a JSON array of objects with "at" (milliseconds) and "text". Every call
 * reads and parses the array again: a missing key reads as "[]", and unparsable data reads as an
 * empty array. Writes go through apply, so later reads see them at once.
 */
package ru.zenbevia.ringer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Заметки о контактах. Хранятся в отдельном SharedPreferences, по ключу номера.
object Notes {
    /**
     * key is the numKey form stored in preferences, not the number as given.
     */
    class Note(val key: String, val at: Long, val text: String)

    private fun prefs(c: Context) = c.getSharedPreferences("notes", Context.MODE_PRIVATE)

    // все заметки по конкретному номеру, новые — сверху
    fun of(c: Context, number: String): List<Note> {
        val key = numKey(number)
        if (key.isEmpty()) return emptyList()
        val arr = try { JSONArray(prefs(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }
        /**
         * Entries are sorted newest first by "at". A missing field reads as 0 and a missing text
         * as an empty string.
         */
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Note(key, o.optLong("at"), o.optString("text"))
        }.sortedByDescending { it.at }
    }

    /**
     * Takes the head of the descending list, so this is the newest note, or null when there are
     * none.
     */
    fun last(c: Context, number: String): Note? = of(c, number).firstOrNull()

    // добавляет заметку; заметка с уже сохранённым `at` повторно не добавляется
    fun add(c: Context, number: String, text: String, at: Long = System.currentTimeMillis()) {
        val key = numKey(number)
        if (key.isEmpty() || text.isBlank()) return
        val raw = try { JSONArray(prefs(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }
        // "at" acts as the note's identity. remove deletes by it, so two stored notes with the
        // same "at" would be removed together.
        for (i in 0 until raw.length()) if (raw.getJSONObject(i).optLong("at") == at) return   // дедуп
        raw.put(JSONObject().put("at", at).put("text", text.trim()))
        prefs(c).edit().putString(key, raw.toString()).apply()
    }

    fun remove(c: Context, number: String, at: Long) {
        val key = numKey(number)
        val arr = try { JSONArray(prefs(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }
        val out = JSONArray()
        // Rebuilds the array without every entry whose "at" matches, and keeps the order of the
        // rest.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optLong("at") != at) out.put(arr.getJSONObject(i))
        prefs(c).edit().putString(key, out.toString()).apply()
    }

    fun all(c: Context): List<Note> {
        val res = ArrayList<Note>()
        // Walks every key in the file and keeps each array's stored order. The result is not
        // sorted.
        for (key in prefs(c).all.keys) {
            val arr = try { JSONArray(prefs(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                res.add(Note(key, o.optLong("at"), o.optString("text")))
            }
        }
        return res
    }
}
