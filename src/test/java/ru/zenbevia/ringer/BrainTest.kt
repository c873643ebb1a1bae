/*
 * Robolectric tests for `Brain`: local phrase parsing into an `Action` (kind, contact, number,
 * text, minutes, choices) against fake contacts, a call log and a message. They also test contact
 * search by digits or by a word-form of a surname, and parsing of delay phrases into minutes.
 */
package ru.zenbevia.ringer

import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrainTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun l(s: String) = Brain.local(app, s)
    /**
     * For example "call Мама +79160000001"; a missing contact prints as "null".
     */
    private fun who(a: Action) = "${a.kind} ${a.contact?.name} ${a.number}"

    @Before fun setUp() {
        Host.install()
        Host.contact(1, "Мама", "+79160000001")
        Host.contact(2, "Петя Иванов", "+79160000002")
        Host.contact(3, "Аня", "+79160000003")
        Host.contact(4, "Александр Смирнов", "+7 916 123-45-67")
    }

    @Test fun phrases() {
        val now = System.currentTimeMillis()
        // This log feeds the contextual phrases: "Перезвони" picks the unknown number that called
        // a minute ago, and "Ответь ей" picks Аня, who sent the last message.
        Host.call("+79055550000", CallLog.Calls.MISSED_TYPE, now - 60_000)
        Host.call("+79160000001", CallLog.Calls.OUTGOING_TYPE, now)
        Host.message("+79160000003", "Ты где?", now)
        assertEquals("call Мама +79160000001", who(l("Позвони маме")))
        l("Напиши Пете, что опоздаю на 10 минут").let {
            assertEquals("sms Петя Иванов +79160000002 Опоздаю на 10 минут", who(it) + " " + it.text)
        }
        assertEquals("missed", l("Кто мне звонил?").kind)
        assertEquals("read_sms", l("Прочитай последнее сообщение").kind)
        l("Напомни перезвонить Ане через час").let { assertEquals("remind Аня 60", "${it.kind} ${it.contact?.name} ${it.minutes}") }
        l("Напомни перезвонить Саше через полчаса").let { assertEquals("Александр Смирнов 30", "${it.contact?.name} ${it.minutes}") }
        assertEquals("call null +79055550000", who(l("Перезвони")))
        l("Ответь ей, что буду в пять").let { assertEquals("sms Аня +79160000003 Буду в пять", who(it) + " " + it.text) }
        assertEquals("open Петя Иванов +79160000002", who(l("Открой контакт Петя")))
        assertEquals("call null 89035556677", who(l("Позвони 89035556677")))
        // With no matching contact the number is empty, hence two spaces before the lowercased
        // word kept in `target`.
        l("Позвони Васе").let { assertEquals("call null  васе", who(it) + " " + it.target) }
        assertEquals("unknown", l("  ?! ").kind)
    }

    /**
     * `find` matches "916 123 45 67" to "+7 916 123-45-67" despite spacing and punctuation, and
     * the dative "Иванову" to "Иванов". A second "Аня" makes "Позвони Ане" offer two choices.
     * "завтра" gives 1440 minutes and "попозже" 60.
     */
    @Test fun findAndMinutes() {
        val all = Data.contacts(app)
        assertEquals("Александр Смирнов", Brain.find(all, "916 123 45 67").single().name)
        assertEquals(listOf("Петя Иванов"), Brain.find(all, "Иванову").map { it.name })
        Host.contact(5, "Аня Петрова", "+79160000005")
        assertEquals(2, l("Позвони Ане").choices.size)
        assertEquals(listOf(30, 10, 120, 15, 1440, 60, 3), listOf("через полчаса", "через 10 минут", "через два часа",
            "через пятнадцать минут", "завтра", "попозже", "через три минуты").map(Brain::minutes))
    }
}
