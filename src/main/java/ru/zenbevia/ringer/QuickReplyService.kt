/*
 * Answers the system's respond-via-message request. It takes the number from the intent data and
 * the text from EXTRA_TEXT, sends through Phone.sendSms when both are non-blank, and then stops.
 * Binding is not supported.
 */
package ru.zenbevia.ringer

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.TelephonyManager

// Быстрый ответ сообщением (RESPOND_VIA_MESSAGE): номер берётся из data, текст — из EXTRA_TEXT,
// СМС отправляется сразу.
class QuickReplyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (i?.action == TelephonyManager.ACTION_RESPOND_VIA_MESSAGE) {
            // For data such as smsto:5551234?body=x, schemeSpecificPart is "5551234?body=x", and
            // everything from '?' on is dropped.
            val number = i.data?.schemeSpecificPart?.substringBefore('?') ?: ""
            val text = i.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            if (number.isNotBlank() && text.isNotBlank()) Phone.sendSms(this, number, text)
        }
        // stopSelf(startId) stops the service only if no newer start arrived, and START_NOT_STICKY
        // keeps the system from restarting it.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
