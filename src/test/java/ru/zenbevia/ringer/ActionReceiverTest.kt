/*
 * Robolectric tests that fire the actions of the app's notifications for missed calls, ended calls
 * and reminders. Each action's PendingIntent is sent, with RemoteInput text when given, and the
 * test checks the sent SMS, placed calls, alarms, notes and telecom operations. Each test starts
 * from `Host.install`, `resetCalls`, one contact "Петя" and a real `RingerCallService`, to which
 * fake calls are added and from which they are removed.
 */
package ru.zenbevia.ringer

import android.app.AlarmManager
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionReceiverTest {
    private val num = "+79161234567"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: RingerCallService
    /**
     * Numbers of all outgoing calls that the shadow `TelecomManager` recorded, in order.
     */
    private val calls get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before fun setUp() {
        Host.install(); resetCalls()
        Host.contact(1, "Петя", num)
        service = Robolectric.buildService(RingerCallService::class.java).create().get()
    }

    /**
     * Finds the action by title. With text, it fills RemoteInput results under the key "text"
     * before sending. It then idles the main looper so posted work runs before the assertions.
     */
    private fun Notification.act(label: String, text: String? = null) {
        val a = actions.first { it.title == label }
        val fill = Intent()
        if (text != null) RemoteInput.addResultsToIntent(a.remoteInputs, fill, Bundle().apply { putCharSequence("text", text) })
        a.actionIntent.send(app, 0, fill); idleMain()
    }

    /**
     * A call added and removed in the given state yields exactly one notice. A positive `talked`
     * backdates `connectedAt` to stand for a conversation of that many ms.
     */
    private fun ended(state: Int, talked: Long = 0): Notification {
        val call = fakeCall(num, state)
        service.onCallAdded(call)
        if (talked > 0) Calls.connectedAt[call] = System.currentTimeMillis() - talked
        service.onCallRemoved(call)
        return notices().single()
    }

    /**
     * A call removed while still ringing counts as missed. "СМС" without text sends nothing and
     * keeps the notice; with text it sends the SMS and clears it. The same notice object's other
     * actions still work afterwards.
     */
    @Test fun missedCallActions() {
        val n = ended(Call.STATE_RINGING)
        n.act("СМС")
        assertEquals(1, notices().size)
        n.act("СМС", "Перезвоню")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("$num Перезвоню", "${sms.destinationAddress} ${sms.text}")
        assertTrue(notices().isEmpty())
        n.act("Перезвонить")
        assertEquals(listOf(num), calls)
        n.act("Через час")
        assertEquals(1, alarms.size)
    }

    /**
     * A 60-minute reminder must fire within 5 s after now plus 3 600 000 ms. When it fires, the
     * notice title holds the name and the last note. "Ещё через час" schedules a new, later alarm.
     */
    @Test fun reminder() {
        Notes.add(app, num, "про дачу")
        val now = System.currentTimeMillis()
        Phone.remind(app, num, "Петя", 60)
        val alarm = alarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime - now - 3_600_000 in 0..5_000)
        alarm.operation!!.send(); idleMain()
        val n = notices().single()
        assertEquals("Перезвонить: Петя | В прошлый раз: про дачу", n.titleText())
        n.act("Позвонить")
        assertEquals(listOf(num), calls)
        assertTrue(notices().isEmpty())
        alarms.clear()
        n.act("Ещё через час")
        assertTrue(alarms.single().triggerAtTime > alarm.triggerAtTime)
    }

    /**
     * The note action after a 30 s call stores the text and clears the notice. Then, for a ringing
     * call, an ANSWER broadcast and "Отклонить" must reach telecom in that order, and the call
     * must be put in `Calls.declined`.
     */
    @Test fun noteAndCallControls() {
        ended(Call.STATE_ACTIVE, talked = 30_000).act("Заметка", "договорились о встрече")
        assertEquals("договорились о встрече", Notes.last(app, num)!!.text)
        assertTrue(notices().isEmpty())
        val call = fakeCall(num, Call.STATE_RINGING)
        service.onCallAdded(call)
        app.sendBroadcast(Intent(app, ActionReceiver::class.java).setAction(ActionReceiver.ANSWER)); idleMain()
        notices().single().act("Отклонить")
        assertEquals(listOf("answerCall $num", "rejectCall $num"), telecomOps)
        assertTrue(call in Calls.declined)
    }
}
