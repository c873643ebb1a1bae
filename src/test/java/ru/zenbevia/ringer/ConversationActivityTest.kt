/*
 * Robolectric tests for ConversationActivity. They open it from a thread, from a SENDTO or mms
 * intent, or blank, then check what it lists, marks read, sends and stores. Host supplies the
 * contacts and SMS providers and is reset by install before each test. sent reads the shadowed
 * SmsManager's last outgoing message as an address-to-text pair, so one assertion checks both.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.telephony.SmsManager
import android.view.View
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony.ShadowSms

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Hint of the recipient field; the tests look the field up by it.
     */
    private val to = "Кому: номер или имя"
    /**
     * Both values come from the last message the shadow recorded, so a screen that sent nothing
     * fails here rather than on a later assertion.
     */
    private fun sent(a: Activity) = shadowOf(a.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.let { it.destinationAddress to it.text }
    /**
     * The default intent carries no extras, so it opens a blank conversation; setup drives the
     * activity all the way to resumed.
     */
    private fun open(i: Intent = Intent(app, ConversationActivity::class.java)) = Robolectric.buildActivity(ConversationActivity::class.java, i).setup().get()

    /**
     * install empties the shared tables, so each test starts with just this one contact and its
     * single number.
     */
    @Before fun setUp() { Host.install(); Host.contact(1, "Мама", "+79161234567") }

    @Test fun threadReadAndSent() {
        ShadowSms.setDefaultSmsPackage(app.packageName)
        // Both numbers end in the same six digits, so Host.thread files the unread incoming
        // message and the sent one in one thread.
        Host.message("+79161234567", "Ты где?", 2000, read = 0)
        Host.message("89161234567", "Еду", 1000, type = 2)
        val a = open(Intent(app, ConversationActivity::class.java)
            .putExtra("thread", Host.thread("+79161234567")).putExtra("address", "+79161234567"))
        val v = a.window.decorView
        val lv = v.all().filterIsInstance<ListView>().single()
        val end = System.currentTimeMillis() + 5000
        // Rows arrive after the activity is up, so this polls for up to five seconds and drains
        // the main looper on each try.
        while (lv.count < 2 && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // Host's provider hands rows newest first, yet the screen is expected to list the older
        // message (date 1000) above the newer one.
        assertEquals(listOf("Еду", "Ты где?"), (0..1).map { (lv.getItemAtPosition(it) as Sms).body })
        assertTrue("Мама" in v.texts())
        // Host's update changes only unread rows of the given thread, so a read flag of 1 shows
        // the screen marked the incoming message read.
        assertEquals(listOf(1), Host.sms.filter { it["type"] == 1 }.map { it["read"] })

        v.find("Сообщение").text = "Ок."
        v.tap("🎙")
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(5, ask.requestCode)
        // Only the first of the two recognizer candidates is used: the draft "Ок." plus "буду
        // через час" is expected to become "Ок. Буду через час", joined by a space and
        // capitalised.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("буду через час", "будут")))
        v.tap("➤")
        assertEquals("+79161234567" to "Ок. Буду через час", sent(a))
        // Host's insert gives rows under the sent path type 2, so this row is the stored copy of
        // the send.
        assertEquals(listOf("Ок. Буду через час", 2), Host.sms.last().let { listOf(it["body"], it["type"]) })
    }

    @Test fun recipients() {
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+79035550000")).putExtra("sms_body", "Привет")
        // The manifest must route SENDTO with the smsto scheme to this activity.
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        var v = open(i).window.decorView
        assertEquals("Привет", v.find("Сообщение").text.toString())
        // A number taken from the intent hides the recipient field and is shown formatted.
        assertTrue(v.find(to).visibility == View.GONE && "+7 903 555-00-00" in v.texts())
        // The mms scheme with an 8-prefixed number still resolves to the contact's name; the body
        // query plays no part in that.
        assertTrue("Мама" in open(Intent(Intent.ACTION_SENDTO, Uri.parse("mms:89161234567?body=x"))).window.decorView.texts())

        // Each pair is what gets typed and what must be sent: a contact name sends to that
        // contact's number, while a typed number goes out as typed.
        for ((who, number) in listOf("Мама" to "+79161234567", "8 903 555-00-00" to "8 903 555-00-00")) {
            val a = open()
            v = a.window.decorView
            v.find("Сообщение").text = "Да"
            v.find(to).text = "Вася"
            v.tap("➤")
            // An unknown name sends nothing and puts an error on the field; find now locates the
            // field by its text.
            assertEquals("Не нашёл такого контакта", v.find("Вася").error?.toString())
            v.find("Вася").text = who
            v.tap("➤")
            assertTrue(sent(a) == number to "Да" && Data.nameOf(app, number) in v.texts())
        }
        // This test never makes the app the default SMS package, and none of its sends is expected
        // to write to the provider.
        assertTrue(Host.sms.isEmpty())
    }
}
