/*
 * Robolectric tests for the call screen, driven by fake calls added to a real `RingerCallService`.
 * They open the screen from the incoming notice's "Ответить" action, and from the activity the
 * service starts for an outgoing call. The first test checks the answer, the shown texts, the
 * toggles, DTMF and hangup through `telecomOps`; the second checks that the screen closes when no
 * call is left.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.content.Intent
import android.telecom.Call
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val num = "+79161234567"
    private lateinit var service: RingerCallService

    @Before fun setUp() {
        Host.install(); resetCalls()
        Host.contact(1, "Петя", num)
        service = Robolectric.buildService(RingerCallService::class.java).create().get()
    }

    /**
     * Creates, starts and resumes the activity with the given intent.
     */
    private fun open(i: Intent) = Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>()
    private fun Activity.tap(label: String) { texts().first { it.text == label }.performClick(); idleMain() }

    @Test fun answerMuteHangup() {
        Notes.add(service, num, "про дачу")
        val call = fakeCall(num, Call.STATE_RINGING)
        service.onCallAdded(call)
        // The answer action's saved intent opens the screen, whose "answer" extra triggers
        // `answerCall`.
        val a = open(shadowOf(notices().single().actions.first { it.title == "Ответить" }.actionIntent).savedIntent)
        assertEquals(listOf("answerCall $num"), telecomOps)
        // Moving the fake call to active re-renders the screen into in-call controls with a
        // running timer such as "0:05".
        shadowOf(call).setState(Call.STATE_ACTIVE); shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE); idleMain()
        val shown = a.texts().map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Петя", "+7 916 123-45-67", "В прошлый раз: про дачу")))
        assertTrue(shown.any { it.matches(Regex("0:\\d\\d")) })
        a.tap("Без звука")
        assertTrue(Calls.muted())
        // Opaque white text marks the mute button as the filled "on" style.
        assertEquals(0xFFFFFFFF.toInt(), a.texts().first { it.text == "Без звука" }.currentTextColor)
        a.tap("Динамик"); a.tap("Удержание"); a.tap("5"); a.tap("Завершить")
        assertTrue(Calls.speaker())
        // The first entry, `answerCall`, is dropped. Mute and speaker add nothing here; only hold,
        // the DTMF key and disconnect reach telecom.
        assertEquals(listOf("holdCall $num", "playDtmfTone $num", "disconnectCall $num"), telecomOps.drop(1))
    }

    @Test fun finishesWhenNoCallLeft() {
        val call = fakeCall(num, Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)
        service.onCallAdded(call)
        // The outgoing call itself makes the service start the screen; that started intent is used
        // to open it.
        val a = open(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(a.isFinishing)
        // Removing the only call leaves `Calls.primary` null, so the next render finishes the
        // activity.
        service.onCallRemoved(call); idleMain()
        assertTrue(a.isFinishing)
    }
}
