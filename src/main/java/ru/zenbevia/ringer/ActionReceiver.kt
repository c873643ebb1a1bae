/*
 * Handles broadcasts fired from notification buttons, keyed by the action strings in the
 * companion. Most branches read the number extra, act through Phone, Notes or Calls, then cancel
 * the notification whose id came in the nid extra. The REMIND branch builds a reminder
 * notification whose call and later buttons point back into this receiver, so a reminder can be
 * pushed back again and again.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        val number = i.getStringExtra("number").orEmpty()
        val nm = c.getSystemService(NotificationManager::class.java)
        when (i.action) {
            CALL -> {
                nm.cancel(i.getIntExtra("nid", 0))
                Phone.call(c, number)
            }
            REPLY -> {
                val text = RemoteInput.getResultsFromIntent(i)
                    ?.getCharSequence(KEY_TEXT)?.toString() ?: return
                // The notification is cancelled only when sendSms reports success, so a failed
                // reply leaves it up for another try.
                if (Phone.sendSms(c, number, text)) nm.cancel(i.getIntExtra("nid", 0))
            }
            NOTE -> {
                val text = RemoteInput.getResultsFromIntent(i)
                    ?.getCharSequence(KEY_TEXT)?.toString() ?: return
                Notes.add(c, number, text)
                nm.cancel(i.getIntExtra("nid", 0))
                Toast.makeText(c, "Заметка сохранена", Toast.LENGTH_SHORT).show()
            }
            LATER -> {
                nm.cancel(i.getIntExtra("nid", 0))
                Phone.remind(c, number, Data.nameOf(c, number), 60)
                Toast.makeText(c, "Напомню через час", Toast.LENGTH_SHORT).show()
            }
            REMIND -> {
                val name = i.getStringExtra("name") ?: Data.nameOf(c, number)
                // Masking keeps ids in 3000..68535; a masked value of 100 gives nid 3100 for every
                // reminder on that number, so a new one replaces the old.
                val nid = (numKey(number).hashCode() and 0xFFFF) + 3000
                val last = Notes.last(c, number)
                val n = Notification.Builder(c, App.CH_MISSED)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Перезвонить: $name")
                    .setContentText(if (last == null) "Вы просили напомнить"
                                    else "В прошлый раз: ${last.text}")
                    .setContentIntent(contactPi(c, number))
                    .addAction(Notification.Action.Builder(null, "Позвонить",
                        Phone.pi(c, CALL, nid) { putString("number", number); putInt("nid", nid) }).build())
                    .addAction(Notification.Action.Builder(null, "Ещё через час",
                        Phone.pi(c, LATER, nid + 1) { putString("number", number); putInt("nid", nid) }).build())
                    .setAutoCancel(true).build()
                // A SecurityException from notify is swallowed, so the reminder is silently
                // dropped instead of crashing the receiver.
                try { nm.notify(nid, n) } catch (e: SecurityException) {}
            }
            HANGUP -> Calls.hangup()
            ANSWER -> Calls.answer()
            DECLINE -> Calls.hangup()
        }
    }

    companion object {
        const val CALL = "call"
        const val REPLY = "reply"
        const val HANGUP = "hangup"
        const val ANSWER = "answer"
        const val DECLINE = "decline"
        const val NOTE = "note"
        const val LATER = "later"
        const val REMIND = "remind"
        const val KEY_TEXT = "text"

        /**
         * The request code comes from numKey(number), so each number gets one PendingIntent whose
         * extras FLAG_UPDATE_CURRENT replaces.
         */
        fun contactPi(c: Context, number: String): PendingIntent = PendingIntent.getActivity(
            c, numKey(number).hashCode(),
            Intent(c, ContactActivity::class.java)
                .putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
