/*
 * Tests the notifications RingerCallService posts as calls are added, change state and are
 * removed. setUp installs Host, resets call state, adds one contact and creates the service.
 * fakeCall builds the calls, notices reads what is posted, and telecomOps lists the requests made
 * to telecom.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.telecom.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingerCallServiceTest {
    private val num = "+79161234567"
    private lateinit var service: RingerCallService

    @Before fun setUp() {
        Host.install(); resetCalls()
        Host.contact(1, "Петя", num)
        service = Robolectric.buildService(RingerCallService::class.java).create().get()
    }

    @Test fun ongoingCallNotification() {
        Notes.add(service, num, "про дачу")
        val call = fakeCall(num, Call.STATE_RINGING)
        service.onCallAdded(call)
        var n = notices().single()
        assertEquals("incoming", n.channelId)
        // A ringing call from a known contact shows the contact's name, the direction and the last
        // note for that number.
        assertEquals("Петя | Входящий · в прошлый раз: про дачу", n.titleText())
        assertEquals(listOf("Отклонить", "Ответить"), n.actionTitles())
        assertTrue(n.fullScreenIntent != null)
        // Ringing goes through a full-screen intent; no activity is started directly.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The shadow needs both the new state and a triggered callback.
        shadowOf(call).setState(Call.STATE_ACTIVE); shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        n = notices().single()
        assertEquals("call", n.channelId)
        assertEquals(listOf("Завершить"), n.actionTitles())
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The chronometer counts from the time recorded in Calls.connectedAt.
        assertEquals(Calls.connectedAt[call], n.`when`)
        // Sending the end action is expected to disconnect this call through telecom.
        n.actions[0].actionIntent.send(); idleMain()
        assertEquals(listOf("disconnectCall $num"), telecomOps)
        service.onCallRemoved(call)
        // Removing the call clears its notice.
        assertTrue(notices().isEmpty())
    }

    @Test fun afterCallChoice() {
        // Adds a call and, when talked is given, backdates its connect time by that many ms. It
        // can hang up first, then removes the call and returns each notice as its title plus
        // action titles.
        fun end(number: String, state: Int, talked: Long = 0, dir: Int = Call.Details.DIRECTION_INCOMING, decline: Boolean = false): List<String> {
            val call = fakeCall(number, state, dir)
            service.onCallAdded(call)
            if (talked > 0) Calls.connectedAt[call] = System.currentTimeMillis() - talked
            if (decline) Calls.hangup()
            service.onCallRemoved(call)
            return notices().map { it.titleText() + " " + it.actionTitles() }
        }
        // An unanswered ringing call becomes a missed-call notice with three actions.
        assertEquals(listOf("Пропущенный: Петя | +7 916 123-45-67 [Перезвонить, СМС, Через час]"), end(num, Call.STATE_RINGING))
        // A declined ring, an outgoing call ended while dialing and a 5 s talk each leave exactly
        // one notice.
        assertEquals(1, end("+79990000001", Call.STATE_RINGING, decline = true).size)
        assertEquals(1, end("+79990000002", Call.STATE_DIALING, dir = Call.Details.DIRECTION_OUTGOING).size)
        assertEquals(1, end("+79990000003", Call.STATE_ACTIVE, talked = 5_000).size)
        // A 65 s talk shows as 1 мин and asks the user for a note.
        assertEquals("Поговорили: +7 999 000-00-04 · 1 мин | Запишите, о чём договорились — напомню при следующем звонке [Заметка, Перезвонить через час]",
            end("+79990000004", Call.STATE_ACTIVE, talked = 65_000).first { it.startsWith("Пог") })
        // Removal leaves no connect times or declines behind.
        assertTrue(Calls.connectedAt.isEmpty() && Calls.declined.isEmpty())
    }
}
