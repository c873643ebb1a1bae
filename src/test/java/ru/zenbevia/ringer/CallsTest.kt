/*
 * Shared test helpers and the `Calls` test. `fakeCall` builds a real `android.telecom.Call` by
 * reflection whose adapter is a dynamic proxy, so every request the app makes to telecom is logged
 * into `telecomOps` instead of being carried out. Notification and looper helpers serve the other
 * test files, and `resetCalls` empties the global call state between tests. `CallsTest` checks
 * which call `Calls.primary` picks and what hangup and hold do for each state.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** What the calls asked telecom to do, as "method id". */
val telecomOps = mutableListOf<String>()

/** A call as telecom hands it over: its id is its number. */
fun fakeCall(number: String, state: Int, dir: Int = Call.Details.DIRECTION_INCOMING): Call {
    val api = IInCallAdapter::class.java
    // Every adapter method returns null and logs its name with its first argument, for example
    // "holdCall 1".
    val proxy = Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, m, a -> telecomOps += "${m.name} ${a?.firstOrNull()}"; null }
    val adapter = ReflectionHelpers.callConstructor(InCallAdapter::class.java, from(api, proxy))
    // The number is passed as the call id, so every logged operation ends with the number.
    val call = ReflectionHelpers.callConstructor(Call::class.java, from(android.telecom.Phone::class.java, null),
        from(String::class.java, number), from(InCallAdapter::class.java, adapter), from(String::class.java, "p"), from(Int::class.java, 35))
    // Details carry a `tel:` handle for the number and the direction, which the app reads from the
    // call.
    val d = ReflectionHelpers.callConstructor(Call.Details::class.java)
    ReflectionHelpers.setField(d, "mHandle", Uri.fromParts("tel", number, null))
    ReflectionHelpers.setField(d, "mCallDirection", dir)
    shadowOf(call).setDetails(d); shadowOf(call).setState(state)
    return call
}

/**
 * Formats a notice as "title | text" for single assertions.
 */
fun Notification.titleText() = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
fun Notification.actionTitles() = actions.map { it.title.toString() }
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
fun notices() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

/**
 * `Calls` keeps global state, so each test clears it together with the log.
 */
fun resetCalls() {
    Calls.list.clear(); Calls.connectedAt.clear(); Calls.declined.clear(); telecomOps.clear()
}

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @Before fun setUp() = resetCalls()

    @Test fun primaryHangupAndHold() {
        val active = fakeCall("1", Call.STATE_ACTIVE)
        val ringing = fakeCall("2", Call.STATE_RINGING)
        val held = fakeCall("3", Call.STATE_HOLDING)
        val ended = fakeCall("4", Call.STATE_DISCONNECTED)
        // Listed as ended, held, active, ringing; the ringing call is primary, and the
        // disconnected one is never picked.
        Calls.list += listOf(ended, held, active, ringing)
        assertEquals(ringing, Calls.primary)
        // Hanging up a ringing call rejects it and records it in `declined`.
        Calls.hangup()
        assertTrue(ringing in Calls.declined)
        assertEquals(listOf("rejectCall 2"), telecomOps)
        Calls.list -= ringing
        assertEquals(active, Calls.primary)
        // With the ringing call gone, the active call is held and then disconnected; `declined`
        // stays unchanged.
        Calls.toggleHold(); Calls.hangup()
        assertEquals(listOf("rejectCall 2", "holdCall 1", "disconnectCall 1"), telecomOps)
        assertEquals(setOf(ringing), Calls.declined)
        Calls.list -= active
        assertEquals(held, Calls.primary)
        // For a held call, `toggleHold` unholds.
        Calls.toggleHold()
        assertEquals("unholdCall 3", telecomOps.last())
        Calls.list -= held
        assertNull(Calls.primary)
        // Only the ended call is left, so `primary` is null and neither call reaches telecom; the
        // log stays at four entries.
        Calls.hangup(); Calls.toggleHold()
        assertEquals(4, telecomOps.size)
    }
}
