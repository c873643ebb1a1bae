/*
 * Checks that the respond-via-message intent resolves to QuickReplyService. One start command must
 * send EXTRA_TEXT to the number in the smsto URI, and then the service must stop itself.
 */
package ru.zenbevia.ringer

import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickReplyServiceTest {
    @Test fun sendsReplyToNumberInIntent() {
        Host.install()
        val app = RuntimeEnvironment.getApplication()
        // The body query in the URI is not what gets sent; the extra is.
        val i = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+79161234567?body=x"))
            .putExtra(Intent.EXTRA_TEXT, "Не могу говорить")
        assertEquals(QuickReplyService::class.java.name, app.packageManager.resolveService(i, 0)!!.serviceInfo.name)
        // Starts the service once, with flags 0 and start id 1.
        val s = Robolectric.buildService(QuickReplyService::class.java, i).create().startCommand(0, 1).get()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+79161234567 Не могу говорить", "${sms.destinationAddress} ${sms.text}")
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
}
