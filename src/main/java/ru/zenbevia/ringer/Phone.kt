/*
 * Starts outgoing calls, sends SMS straight through SmsManager, and schedules one-off callback
 * alarms that ActionReceiver receives. It also holds small helpers for Russian plural wording and
 * for building broadcast PendingIntents to ActionReceiver. call tries three routes in turn:
 * TelecomManager.placeCall, then ACTION_CALL, then the dialer. The routes that place a call need
 * CALL_PHONE, which is checked through Data.has. The dialer only fills in the number, and the user
 * still presses call.
 */
package ru.zenbevia.ringer

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast

// исходящие звонки, быстрая отправка SMS и напоминания
object Phone {

    fun call(c: Context, number: String) {
        if (number.isBlank()) return
        val uri = Uri.fromParts("tel", number, null)
        if (Data.has(c, Manifest.permission.CALL_PHONE)) {
            try {
                c.getSystemService(TelecomManager::class.java).placeCall(uri, Bundle())
                return
            } catch (e: Exception) {
                // If placeCall throws, ACTION_CALL is tried. If that also throws, control falls
                // through to ACTION_DIAL.
                try { c.startActivity(Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
                catch (e2: Exception) { /* ниже */ }
            }
        }
        c.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // быстрая отправка СМС без открытия приложения
    fun sendSms(c: Context, number: String, text: String): Boolean {
        if (number.isBlank() || text.isBlank()) return false
        if (!Data.has(c, Manifest.permission.SEND_SMS)) {
            Toast.makeText(c.applicationContext, "Нет разрешения отправлять СМС", Toast.LENGTH_LONG).show()
            return false
        }
        return try {
            val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
            // divideMessage splits text longer than one SMS, and a list of more than one part goes
            // out as a multipart message.
            val parts = sm.divideMessage(text)
            if (parts.size > 1) sm.sendMultipartTextMessage(number, null, parts, null, null)
            else sm.sendTextMessage(number, null, text, null, null)
            if (Data.isDefaultSms(c)) {
                // как стандартная СМС-программа — сами записываем отправленное
                c.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, ContentValues().apply {
                    put(Telephony.Sms.ADDRESS, number); put(Telephony.Sms.BODY, text)
                    put(Telephony.Sms.DATE, System.currentTimeMillis()); put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1)
                })
            }
            // This is true once the send is handed to SmsManager. No sent or delivery
            // PendingIntents are given, so actual delivery is not reported.
            true
        } catch (e: Exception) {
            Log.w("Ringer", "sendSms", e)
            Toast.makeText(c.applicationContext, "СМС не ушло: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    // разовое напоминание о перезвоне через заданное число минут
    fun remind(c: Context, number: String, name: String, minutes: Int) {
        // Multiplying by 60_000L makes the sum Long, so large minutes do not overflow Int. For
        // example, 15 gives now + 900000 ms.
        val at = System.currentTimeMillis() + minutes * 60_000L
        // The request code comes from numKey(number).hashCode(), with the same action and
        // component. A second reminder for the same number therefore yields the same
        // PendingIntent, with its extras updated, and AlarmManager replaces the earlier alarm
        // instead of adding one.
        val pi = PendingIntent.getBroadcast(
            c, numKey(number).hashCode(),
            Intent(c, ActionReceiver::class.java)
                .setAction(ActionReceiver.REMIND)
                .putExtra("number", number)
                .putExtra("name", name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAndAllowWhileIdle lets the alarm fire during Doze, but the timing is not exact.
        c.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    // --- доступ по ролям Android 10+: телефон и СМС ---

    fun isDefaultDialer(c: Context) = c.getSystemService(TelecomManager::class.java).defaultDialerPackage == c.packageName

    /**
     * Returns null when the role cannot be requested or is already held. Otherwise it returns the
     * system request dialog intent for the caller to launch.
     */
    fun roleIntent(c: Context, role: String): Intent? {
        val rm = c.getSystemService(RoleManager::class.java)
        if (!rm.isRoleAvailable(role) || rm.isRoleHeld(role)) return null
        return rm.createRequestRoleIntent(role)
    }

    // --- мелочи общего назначения ---

    fun minutesText(m: Int) = when {
        // Whole hours of 60 or more use hours: 120 gives "2 часа". 90 gives "90 минут", and 0
        // stays in minutes as "0 минут".
        m % 60 == 0 && m >= 60 -> "${m / 60} " + plural(m / 60, "час", "часа", "часов")
        else -> "$m " + plural(m, "минуту", "минуты", "минут")
    }

    fun plural(n: Int, one: String, few: String, many: String): String {
        // Worked cases: 21 gives one, 12 gives many (11..14 wins first), 23 gives few, 25 gives
        // many. Kotlin % keeps the sign, so negative n falls to many.
        val m100 = n % 100; val m10 = n % 10
        return when {
            m100 in 11..14 -> many
            m10 == 1 -> one
            m10 in 2..4 -> few
            else -> many
        }
    }

    fun pi(c: Context, action: String, req: Int, extras: Bundle.() -> Unit = {}): PendingIntent {
        val i = Intent(c, ActionReceiver::class.java).setAction(action).putExtras(Bundle().apply(extras))
        // REPLY and NOTE intents are made mutable so extras can be filled in when they are sent.
        // Every other action is immutable.
        val mut = if (action == ActionReceiver.REPLY || action == ActionReceiver.NOTE) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        // req keeps PendingIntents with the same action apart. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing one with the same req.
        return PendingIntent.getBroadcast(c, req, i, mut or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
