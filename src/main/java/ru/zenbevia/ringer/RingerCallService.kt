/*
 * Tracks the device's calls for the app. Each added call goes into the shared Calls state and gets
 * a callback that stamps its first connect time and refreshes listeners. One ongoing notification
 * under NID follows the primary call, and it is cancelled when no calls remain. When a call is
 * removed, afterCall reads that call's connect time and declined mark to post either a missed-call
 * or an after-call notification. Only then are those entries cleared.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/**
 * InCallService приложения: ведёт список звонков, открывает собственный экран звонка
 * и показывает уведомления во время и после звонка.
 */
class RingerCallService : InCallService() {

    /**
     * Keeps the exact callback object registered for each call, so onCallRemoved can unregister
     * that same instance.
     */
    private val callbacks = HashMap<Call, Call.Callback>()

    override fun onCreate() {
        super.onCreate()
        Calls.service = this
    }
    override fun onDestroy() {
        // Identity check, so a stopping instance never clears a reference that another live
        // instance has already set in onCreate.
        if (Calls.service === this) Calls.service = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        Calls.list.add(call)
        val cb = object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                // Only the first move to ACTIVE is stamped. A call that goes on hold and back
                // keeps its original time, so the chronometer doesn't restart.
                if (state == Call.STATE_ACTIVE && !Calls.connectedAt.containsKey(c))
                    Calls.connectedAt[c] = System.currentTimeMillis()
                showNotification(); Calls.changed()
            }
            override fun onDetailsChanged(c: Call, d: Call.Details) { Calls.changed() }
        }
        callbacks[call] = cb; call.registerCallback(cb)
        // A call that is already active when added never reports a change to ACTIVE, so its
        // connect time is stamped here.
        if (call.state == Call.STATE_ACTIVE) Calls.connectedAt[call] = System.currentTimeMillis()
        showNotification()
        // для входящего экран открывается через full-screen уведомление
        if (call.state != Call.STATE_RINGING) openScreen()
        Calls.changed()
    }

    override fun onCallRemoved(call: Call) {
        // Unregisters only when a callback was stored for this call.
        callbacks.remove(call)?.let { call.unregisterCallback(it) }
        Calls.list.remove(call)
        // Must run before the next line clears connectedAt and declined, because afterCall uses
        // both to choose between the missed and answered branches.
        afterCall(call)
        Calls.connectedAt.remove(call); Calls.declined.remove(call)
        // Shows the next primary call, or cancels NID if the list is now empty.
        showNotification(); Calls.changed()
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        Calls.changed()
    }

    private fun openScreen() {
        // Any failure to start the activity is swallowed, and the screen simply doesn't open.
        try { startActivity(android.content.Intent(this, CallActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    private val nm get() = getSystemService(NotificationManager::class.java)

    /** Открывает экран звонка; answer — сразу ответить на входящий. */
    private fun screenPi(answer: Boolean = false): PendingIntent =
        PendingIntent.getActivity(this, if (answer) 2 else 1,
            android.content.Intent(this, CallActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("answer", answer),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Постоянное уведомление о текущем звонке; снимается, когда звонков нет. */
    private fun showNotification() {
        val n = nm
        val call = Calls.primary
        // With no primary call, the ongoing notification is removed and nothing else is built.
        if (call == null) { n.cancel(NID); return }
        val num = Calls.number(call)
        val who = Data.nameOf(this, num)
        // A ringing call gets the incoming channel, a full-screen intent and Decline/Answer
        // actions. Any other state gets the call channel and a Hang up action.
        val incoming = call.state == Call.STATE_RINGING
        val b = Notification.Builder(this, if (incoming) App.CH_INCOMING else App.CH_CALL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(who)
            .setContentIntent(screenPi())
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        // Answer uses screenPi(true) with request code 2, while the content intent uses code 1.
        // Because the codes differ, FLAG_UPDATE_CURRENT can't overwrite one intent's answer extra
        // with the other's.
        if (incoming) {
            // Подсказка из последней заметки по этому номеру.
            val last = Notes.last(this, num)
            b.setContentText(if (last == null) "Входящий звонок"
                             else "Входящий · в прошлый раз: ${last.text}")
                .setFullScreenIntent(screenPi(), true)
                .addAction(Notification.Action.Builder(null, "Отклонить",
                    Phone.pi(this, ActionReceiver.DECLINE, 11)).build())
                .addAction(Notification.Action.Builder(null, "Ответить", screenPi(true)).build())
        } else {
            val since = Calls.connectedAt[call]
            b.setContentText(Calls.stateText(call).ifEmpty { "Идёт разговор" })
            // The chronometer starts only once a connect time exists. A dialling call shows just
            // its state text.
            if (since != null) b.setUsesChronometer(true).setWhen(since).setShowWhen(true)
            b.addAction(Notification.Action.Builder(null, "Завершить",
                Phone.pi(this, ActionReceiver.HANGUP, 13)).build())
        }
        // If posting is refused with SecurityException, the notification is skipped silently.
        try { n.notify(NID, b.build()) } catch (_: SecurityException) {}
    }

    // ── После звонка: пропущенный входящий или состоявшийся разговор ──
    private fun afterCall(call: Call) {
        val num = Calls.number(call)
        // A call with no number gets no follow-up notification.
        if (num.isBlank()) return
        val name = Data.nameOf(this, num)
        val n = nm
        // Masking keeps 16 bits, so ids fall in 2000..67535 and never reach NID 1001. For example,
        // a hash of 0x12345 masks to 0x2345 (9029), giving 11029. The same number always maps to
        // the same id, so a newer follow-up replaces an older one.
        val nid = 2000 + (numKey(num).hashCode() and 0xffff)
        val since = Calls.connectedAt[call]
        // A call counts as answered only if it reached ACTIVE while this service tracked it.
        val answered = since != null
        val incoming = call.details.callDirection == Call.Details.DIRECTION_INCOMING
        // ── 1. Пропущенный входящий, который не отклонили ──
        if (!answered && incoming && !Calls.declined.contains(call)) {
            // The reply text is read back under ActionReceiver.KEY_TEXT, the same key the note
            // action uses.
            val sms = RemoteInput.Builder(ActionReceiver.KEY_TEXT).setLabel("Ответ СМС").build()
            try {
                n.notify(nid, Notification.Builder(this, App.CH_MISSED)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Пропущенный: $name")
                    .setContentText(Notes.last(this, num)?.let { "В прошлый раз: ${it.text}" }
                        ?: prettyNumber(num))
                    .setContentIntent(ActionReceiver.contactPi(this, num))
                    .addAction(Notification.Action.Builder(null, "Перезвонить",
                        Phone.pi(this, ActionReceiver.CALL, nid) {
                            // Each action carries the number and the notification id. Request
                            // codes nid, nid+1 and nid+2 keep the three PendingIntents distinct.
                            putString("number", num); putInt("nid", nid) }).build())
                    .addAction(Notification.Action.Builder(null, "СМС",
                        Phone.pi(this, ActionReceiver.REPLY, nid + 1) {
                            putString("number", num); putInt("nid", nid) }).addRemoteInput(sms).build())
                    .addAction(Notification.Action.Builder(null, "Через час",
                        Phone.pi(this, ActionReceiver.LATER, nid + 2) {
                            putString("number", num); putInt("nid", nid) }).build())
                    .setAutoCancel(true).build())
            } catch (_: SecurityException) {}
        }
        // ── 2. Разговор дольше 20 секунд — предложить заметку ──
        else if (answered && System.currentTimeMillis() - since > 20_000) {
            // Integer division truncates. For example, 90_000 ms gives 1 minute, while 50_000 ms
            // gives 0, and the title then omits the minutes.
            val mins = ((System.currentTimeMillis() - since) / 60000).toInt()
            val last = Notes.last(this, num)
            // A note saved within the last 5 minutes (300_000 ms) is shown instead of the prompt.
            // seen is true only when last is non-null.
            val seen = last != null && System.currentTimeMillis() - last.at < 300_000
            val body = if (seen) "📝 Заметка сохранена: ${last!!.text}"
                       else "Запишите, о чём договорились — напомню при следующем звонке"
            try {
                n.notify(nid, Notification.Builder(this, App.CH_AFTER).setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Поговорили: $name" + if (mins > 0) " · $mins мин" else "")
                    .setContentText(body)
                    .setContentIntent(ActionReceiver.contactPi(this, num))
                    .addAction(Notification.Action.Builder(null, "Заметка",
                        Phone.pi(this, ActionReceiver.NOTE, nid + 3) {
                            // Request codes nid+3 and nid+4 stay clear of the missed-call codes
                            // nid..nid+2 for the same number.
                            putString("number", num); putInt("nid", nid) }
                    ).addRemoteInput(RemoteInput.Builder(ActionReceiver.KEY_TEXT)
                        .setLabel("О чём говорили?").build()).build())
                    .addAction(Notification.Action.Builder(null, "Перезвонить через час",
                        Phone.pi(this, ActionReceiver.LATER, nid + 4) {
                            putString("number", num); putInt("nid", nid) }).build())
                    .setTimeoutAfter(30 * 60_000L).setAutoCancel(true).build())
            } catch (_: SecurityException) {}
        }
    }

    /**
     * Fixed id of the ongoing call notification.
     */
    companion object { const val NID = 1001 }
}
