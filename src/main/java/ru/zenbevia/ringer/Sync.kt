/*
 * Sends all contacts, notes and folders to the server in one `Net.sync` request, then merges the
 * server's reply into the phone. Notes are added, and a contact is created only when none of its
 * numbers already matches a local contact. Folders go to `Folders.fromServer`. Last, it stores the
 * sync time and a summary line, and returns that summary.
 */
package ru.zenbevia.ringer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Обмен с сайтом: контакты, заметки и папки уходят наверх, недостающее приходит вниз. */
object Sync {
    fun run(c: Context): String {
        val contacts = JSONArray()
        Data.contacts(c, true).forEach {
            contacts.put(JSONObject().put("name", it.name).put("numbers", JSONArray(it.numbers)).put("starred", it.starred))
        }
        val notes = JSONArray()
        Notes.all(c).forEach { notes.put(JSONObject().put("number", it.key).put("at", it.at).put("text", it.text)) }
        val r = Net.sync(c, JSONObject().put("contacts", contacts).put("notes", notes).put("folders", Folders.toJson(c)))

        // заметки: повторы с тем же at Notes.add отбрасывает сам
        val before = Notes.all(c).size
        val rn = r.optJSONArray("notes") ?: JSONArray()
        for (i in 0 until rn.length()) {
            val o = rn.getJSONObject(i)
            Notes.add(c, o.optString("number"), o.optString("text"), o.optLong("at"))
        }
        val newNotes = Notes.all(c).size - before

        // контакты: только те, чьих номеров в телефоне нет
        var newContacts = 0
        val rc = r.optJSONArray("contacts") ?: JSONArray()
        for (i in 0 until rc.length()) {
            val o = rc.getJSONObject(i)
            val a = o.optJSONArray("numbers") ?: JSONArray()
            val nums = (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            // A contact with no non-blank numbers, or with any number already on the phone, is
            // skipped whole. For example, if the second of two numbers already exists, neither
            // number is added.
            if (nums.isEmpty() || nums.any { Data.byNumber(c, it) != null }) continue
            // The first number is the main one and the rest are extra; the contact is counted only
            // when `addContact` returns true.
            if (Data.addContact(c, o.optString("name"), nums[0], nums.drop(1))) newContacts++
        }
        Folders.fromServer(c, r.optJSONObject("folders"))

        // For example: "контактов: +2, заметок: +0".
        val note = "контактов: +$newContacts, заметок: +$newNotes"
        Prefs.setLastSync(c, System.currentTimeMillis())
        Prefs.setSyncNote(c, note)
        return note
    }
}
