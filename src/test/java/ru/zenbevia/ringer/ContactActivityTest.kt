/*
 * Robolectric tests for the contact card: they tap its buttons by label, go through its dialogs,
 * and check the placed calls, started activities, starring, folder, alarm and notes. A second test
 * opens an unknown number and saves it as a new contact. The view helpers declared first are
 * shared with other test files.
 */
package ru.zenbevia.ringer

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.CallLog.Calls
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

/**
 * Text of every `TextView` under this view, in the order `all()` yields them.
 */
fun View.texts() = all().mapNotNull { (it as? TextView)?.text?.toString() }
/**
 * Matches text or hint, so an empty input field can be found by its hint.
 */
fun View.find(t: String) = all().first { it is TextView && t in listOf("${it.text}", "${it.hint}") } as TextView
fun View.tap(t: String) { find(t).performClick(); shadowOf(Looper.getMainLooper()).idle() }
/**
 * Fills the single input of the latest dialog, presses OK and runs the posted work.
 */
fun dialogOk(text: String) = getLatestAlertDialog().run {
    window!!.decorView.all().filterIsInstance<EditText>().single().setText(text)
    getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ContactActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Host.install()

    private fun open(number: String, id: Long = 0) = Robolectric.buildActivity(ContactActivity::class.java,
        Intent(app, ContactActivity::class.java).putExtra("number", number).putExtra("id", id)).setup().get()

    /**
     * Contact 7 has two numbers. The log holds a missed call from the first number written with a
     * leading 8, an outgoing call of 125 s, and a call from an unrelated number. Only the first
     * two must appear in the history, newest first.
     */
    @Test fun cardActions() {
        val now = System.currentTimeMillis()
        Host.contact(7, "Петя Иванов", "+79161234567", "+79031112233")
        Host.call("89161234567", Calls.MISSED_TYPE, now - 1000)
        Host.call("+79161234567", Calls.OUTGOING_TYPE, now - 2000, 125)
        Host.call("+79035550000", Calls.INCOMING_TYPE, now)
        val a = open("89161234567", 7)
        val v = a.window.decorView
        val t = v.texts()
        assertTrue(t.containsAll(listOf("Петя Иванов", "+7 916 123-45-67", "+7 903 111-22-33")))
        assertEquals(listOf("✕ пропущенный", "↗ исходящий"), t.filter { " · " in it }.map { it.substringBefore(" · ") })

        // The main call button dials the number as opened, with the leading 8. The second list row
        // dials the contact's second number.
        v.tap("📞 Позвонить")
        v.all().filterIsInstance<Ui.Row>()[1].performClick()
        assertEquals(listOf("89161234567", "+79031112233"), shadowOf(a.getSystemService(TelecomManager::class.java))
            .allOutgoingCalls.map { it.address.schemeSpecificPart })
        v.tap("💬 СМС")
        assertEquals("89161234567", shadowOf(a).nextStartedActivity.getStringExtra("address"))
        v.tap("☆ В избранное")
        // Starring must mark every phone row of the contact, and the button label must change.
        assertTrue(Host.phones.all { it["starred"] == 1 } && "★ В избранном" in v.texts())
        v.tap("📁 В папку")
        // Picks the second item of the folder list, then names the folder in the follow-up dialog.
        shadowOf(getLatestAlertDialog()).clickOnItem(1)
        dialogOk("Семья")
        assertTrue(Folders.of(app, "+79161234567") == "Семья" && "📁 Семья" in v.texts())
        v.tap("✎ Изменить")
        // "Изменить" opens the system contact by its id.
        assertEquals("content://com.android.contacts/contacts/7", shadowOf(a).nextStartedActivity.dataString)
        v.tap("⏰ Через час")
        val alarm = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The alarm must fall 3 599 000 to 3 700 000 ms after the test's start.
        assertTrue(alarm.triggerAtTime - now in 3_599_000..3_700_000)
        assertEquals("remind", shadowOf(alarm.operation).savedIntent.action)

        v.find("Новая заметка").text = "Обещал перезвонить"
        v.tap("+")
        assertEquals("Обещал перезвонить", Notes.last(app, "+79161234567")!!.text)
        (v.find("Обещал перезвонить").parent as View).performLongClick()
        assertTrue(Notes.of(app, "+79161234567").isEmpty() && "Обещал перезвонить" !in v.texts())
    }

    /**
     * An unknown number is shown formatted. Saving it under "Вася" creates a contact found by the
     * number in +7 form, and the card then shows the name and the star button.
     */
    @Test fun unknownSaved() {
        val v = open("89035550000").window.decorView
        assertTrue("+7 903 555-00-00" in v.texts())
        v.tap("+ Сохранить контакт")
        dialogOk("Вася")
        assertEquals("Вася", Data.byNumber(app, "+79035550000")!!.name)
        assertTrue(v.texts().containsAll(listOf("Вася", "☆ В избранное")))
    }
}
