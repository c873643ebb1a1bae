/*
 * Shared state for ongoing calls: the call list, a reference to the in-call service for audio
 * control, and listeners told of changes. Hangup, hold and DTMF pick their target through primary,
 * so a ringing call wins over active and held ones.
 */
package ru.zenbevia.ringer

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile

object Calls {
    var service: RingerCallService? = null
    val list = ArrayList<Call>()

    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    fun listen(l: () -> Unit) { listeners += l }
    fun unlisten(l: () -> Unit) { listeners -= l }
    /**
     * Runs listeners on the main thread over a copy of the set, so a listener may unlisten itself
     * mid-loop.
     */
    fun changed() = main.post { listeners.toList().forEach { it() } }

    /** основной — сначала входящий, затем активный, затем любой незавершённый */
    val primary: Call? get() =
        list.firstOrNull { it.state == Call.STATE_RINGING }
            ?: list.firstOrNull { it.state == Call.STATE_ACTIVE }
            ?: list.firstOrNull { it.state != Call.STATE_DISCONNECTED }

    fun number(c: Call?): String = c?.details?.handle?.schemeSpecificPart ?: ""

    val connectedAt = HashMap<Call, Long>()
    /**
     * Filled by hangup when it rejects a ringing call.
     */
    val declined = HashSet<Call>()   // сами сбросили

    fun answer() {
        list.firstOrNull { it.state == Call.STATE_RINGING }?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }
    fun hangup() {
        val c = primary ?: return
        // A ringing call is rejected with no text reply and recorded in declined; any other state
        // is disconnected.
        if (c.state == Call.STATE_RINGING) {
            declined += c
            c.reject(false, null)
        } else c.disconnect()
    }
    fun muted(): Boolean = service?.callAudioState?.isMuted == true
    fun toggleMute() { service?.setMuted(!muted()) }
    fun speaker(): Boolean = service?.callAudioState?.route == CallAudioState.ROUTE_SPEAKER
    fun toggleSpeaker() {
        service?.setAudioRoute(if (speaker()) CallAudioState.ROUTE_WIRED_OR_EARPIECE
                               else CallAudioState.ROUTE_SPEAKER)
    }
    fun toggleHold() {
        val c = primary ?: return
        // Calls in other states, such as dialing, are left untouched.
        if (c.state == Call.STATE_HOLDING) c.unhold()
        else if (c.state == Call.STATE_ACTIVE) c.hold()
    }
    // тон DTMF на 150 мс
    fun dtmf(ch: Char) {
        val c = primary ?: return
        c.playDtmfTone(ch)
        // The tone stops 150 ms later on the main looper, on the same call even if primary has
        // changed.
        main.postDelayed({ c.stopDtmfTone() }, 150)
    }

    fun stateText(c: Call?): String = when (c?.state) {
        Call.STATE_RINGING -> "Входящий звонок"
        Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_NEW,
        Call.STATE_SELECT_PHONE_ACCOUNT -> "Вызов…"
        Call.STATE_HOLDING -> "На удержании"
        Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> "Звонок завершён"
        else -> ""
    }
}
