/*
 * Handles delivered SMS: it joins the parts of each message by sender and, only when this app is
 * the default SMS app, stores each message in the inbox as unread. It then posts one notification
 * per sender and, on the main looper, calls every registered refresh listener. `notify` is shared
 * with other callers; when given a number, the notification opens the conversation and carries an
 * inline reply action.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony

/** Входящие СМС (SMS_DELIVER): запись во «Входящие», уведомление с ответом, обновление списков. */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Any other action is ignored, so no notification and no refresh happen.
        if (i.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // Части одного длинного СМС приходят отдельными PDU — склеиваем по отправителю.
        val bySender = LinkedHashMap<String, StringBuilder>()
        // A null message array adds nothing, and PDUs with no sender are skipped. Insertion order
        // is kept, so two parts "Hel" and "lo" from one number become the single body "Hello",
        // notified in arrival order.
        Telephony.Sms.Intents.getMessagesFromIntent(i)?.forEach { m ->
            val from = m.displayOriginatingAddress ?: return@forEach
            bySender.getOrPut(from) { StringBuilder() }.append(m.displayMessageBody ?: "")
        }
        bySender.forEach { (from, body) ->
            if (Data.isDefaultSms(c)) {
                try {
                    c.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                        put(Telephony.Sms.ADDRESS, from); put(Telephony.Sms.BODY, body.toString())
                        put(Telephony.Sms.DATE, System.currentTimeMillis())
                        // READ and SEEN set to 0 make the stored message count as new and unread.
                        put(Telephony.Sms.READ, 0); put(Telephony.Sms.SEEN, 0)
                    })
                } catch (_: Exception) {}
            }
            // The notification is posted even when storing was skipped or threw.
            notify(c, Data.nameOf(c, from), body.toString(), from)
        }
        // Iterates over a copy, so a listener that adds or removes listeners while running does
        // not disturb the loop.
        main.post { listeners.toList().forEach { it() } }
    }

    companion object {
        /** Открытые списки и переписки: перезагрузиться при новом СМС. */
        val listeners = mutableSetOf<() -> Unit>()
        private val main = Handler(Looper.getMainLooper())

        /** Уведомление о сообщении; с номером — переход в переписку и «Ответить». */
        fun notify(c: Context, title: String, text: String, number: String? = null) {
            // One id per sender, in 4000..69535; MMS notices share 4000 + key of "".
            val nid = 4000 + (numKey(number.orEmpty()).hashCode() and 0xffff)
            val b = Notification.Builder(c, App.CH_SMS)
                .setSmallIcon(R.drawable.ic_sms)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
            // Without a number the notice has no tap target and no reply action.
            if (number != null) {
                // The request code `nid` gives each sender its own PendingIntent.
                // `FLAG_UPDATE_CURRENT` refreshes the extras of an existing one with the same
                // code.
                b.setContentIntent(PendingIntent.getActivity(c, nid,
                    Intent(c, ConversationActivity::class.java)
                        .putExtra("address", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // The reply action carries the number and `nid`, so `ActionReceiver` knows where
                // to send the typed text and which notice it came from.
                b.addAction(Notification.Action.Builder(null, "Ответить",
                    Phone.pi(c, ActionReceiver.REPLY, nid) { putString("number", number); putInt("nid", nid) })
                    .addRemoteInput(RemoteInput.Builder(ActionReceiver.KEY_TEXT).setLabel("Ответ").build()).build())
            }
            // If posting throws `SecurityException`, the notice is silently dropped.
            try { c.getSystemService(NotificationManager::class.java).notify(nid, b.build()) } catch (_: SecurityException) {}
        }
    }
}
