/*
 * Feeds a two-part SMS through the platform delivery broadcast and checks storage, the
 * notification and listener calls. setUp installs Host and adds the contact "Мама" for the sender.
 * pdu() builds each part by hand, and deliver() sends both parts in one broadcast and runs the
 * main looper so the receiver handles it. A second test covers the app not being the default SMS
 * app, and an MMS push.
 */
package ru.zenbevia.ringer

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony.Sms.Intents
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony.ShadowSms

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun note() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Before fun setUp() { Host.install(); Host.contact(1, "Мама", "+79161234567") }

    // SMS-DELIVER from +79161234567, GSM 7-bit
    private fun pdu(text: String): ByteArray {
        // Packs each character's seven bits into acc above any bits still pending and writes out
        // every full byte. "Hello " is 42 bits, so the loop writes five bytes and the final write
        // takes the last two bits.
        val ud = java.io.ByteArrayOutputStream(); var acc = 0; var bits = 0
        for (ch in text) { acc = acc or (ch.code shl bits); bits += 7
            while (bits >= 8) { ud.write(acc and 0xff); acc = acc ushr 8; bits -= 8 } }
        if (bits > 0) ud.write(acc)
        // A fixed header followed by the packed text; the header's last value is the character
        // count, not the byte count.
        return intArrayOf(0, 4, 11, 0x91, 0x97, 0x61, 0x21, 0x43, 0x65, 0xF7, 0, 0, 0x52, 0x10, 0x20, 0x30, 0x40, 0x50, 0, text.length)
            .map { it.toByte() }.toByteArray() + ud.toByteArray()
    }

    private fun deliver() {
        app.sendBroadcast(Intent(Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(pdu("Hello "), pdu("world")) as java.io.Serializable))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun storedNotifiedListened() {
        ShadowSms.setDefaultSmsPackage(app.packageName)
        var heard = 0
        val l = { heard++; Unit }
        // listeners is shared static state, so the listener is removed right after delivery and
        // cannot count events in other tests.
        SmsReceiver.listeners.add(l)
        deliver(); SmsReceiver.listeners.remove(l)
        assertEquals(1, heard)
        val row = Host.sms.single()
        // The message is stored with type 1 and read 0 because this app is the default SMS package
        // here.
        assertEquals(listOf("+79161234567", "Hello world", 1, 0), listOf(row["address"], row["body"], row["type"], row["read"]))
        val n = note()
        // The title is the contact's name, not the number.
        assertEquals(listOf(App.CH_SMS, "Мама", "Hello world"), listOf(n.channelId, n.extras.getString("android.title"), n.extras.getCharSequence("android.text").toString()))
        assertEquals("+79161234567", shadowOf(n.contentIntent).savedIntent.getStringExtra("address"))
        val reply = n.actions.single()
        // The single action is a reply whose inline text comes back under KEY_TEXT.
        assertEquals("Ответить" to ActionReceiver.KEY_TEXT, reply.title to reply.remoteInputs.single().resultKey)
        val i = shadowOf(reply.actionIntent).savedIntent
        assertEquals(ActionReceiver.REPLY to "+79161234567", i.action to i.getStringExtra("number"))
    }

    @Test fun notDefaultAndMms() {
        ShadowSms.setDefaultSmsPackage("com.other")
        deliver()
        // As a non-default app it writes nothing, but it still shows the message.
        assertTrue(Host.sms.isEmpty())
        assertEquals("Hello world", note().extras.getCharSequence("android.text").toString())
        // Clearing first lets note() see only the MMS notification.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Robolectric's filter lacks the mimeType
        val i = Intent(Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
        // Calls onReceive on the one receiver matched by action alone.
        shadowOf(app).getReceiversForIntent(i).single().onReceive(app, i)
        assertEquals("MMS", note().extras.getString("android.title"))
    }
}
