/*
 * Tests the Folders store. Folder names are trimmed, kept unique and never blank, and a number
 * matches across its +7 and 8 forms. Renaming a folder to null deletes it. fromServer replaces the
 * local copy only when the server's at is newer.
 */
package ru.zenbevia.ringer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FoldersTest {
    private val c = RuntimeEnvironment.getApplication()

    @Test fun namesRenameAndDelete() {
        // The trimmed duplicate and the blank name add nothing.
        Folders.add(c, " Семья "); Folders.add(c, "Семья"); Folders.add(c, "  ")
        Folders.set(c, "+7 916 123-45-67", "Работа"); Folders.set(c, "89031112233", "Семья")
        // A text that isn't a number is expected to add neither an entry nor its folder name.
        Folders.set(c, "нет", "Дача")
        assertEquals(listOf("Семья", "Работа"), Folders.names(c))
        assertEquals("Работа", Folders.of(c, "89161234567"))
        Folders.rename(c, "Семья", " Дом ")
        assertEquals(listOf("Дом", "Работа"), Folders.names(c))
        assertEquals("Дом", Folders.of(c, "+79031112233"))
        // Renaming to null drops the folder and clears its numbers.
        Folders.rename(c, "Работа", null)
        assertEquals(listOf("Дом"), Folders.names(c))
        assertNull(Folders.of(c, "89161234567"))
        Folders.set(c, "89031112233", null)
        assertNull(Folders.of(c, "89031112233"))
    }

    @Test fun serverCopyWinsOnlyWhenNewer() {
        Folders.set(c, "89161234567", "Семья")
        val at = Folders.at(c); val mine = Folders.toJson(c).toString()
        fun server(t: Long) = JSONObject().put("names", JSONArray(listOf("Работа")))
            .put("of", JSONObject().put("9031112233", "Работа")).put("at", t)
        // An equal or older at, an empty object and null all leave the local copy as it was.
        listOf(server(at), server(at - 1), JSONObject(), null).forEach { Folders.fromServer(c, it) }
        assertEquals(mine, Folders.toJson(c).toString())
        Folders.fromServer(c, server(at + 1))
        assertEquals(listOf("Работа"), Folders.names(c))
        assertEquals("Работа", Folders.of(c, "+7 903 111-22-33"))
        assertNull(Folders.of(c, "89161234567"))
        // The server's at is adopted along with its data.
        assertEquals(at + 1, Folders.at(c))
    }
}
