/*
 * Shows the call screen for the call that `Calls.primary` picks and rebuilds the whole view tree
 * on every change. While the activity is resumed, `Calls` change callbacks, toggle taps and keypad
 * taps all call `render`. A one-second `tick` updates only the state line with the status or the
 * talk time. When the screen is opened with the extra "answer" set to true, it answers the call on
 * creation or on a new intent. When no call is left, `render` closes the activity.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView

/** Экран звонка: кто звонит, ответ / отклонение, микрофон, динамик, удержание, тоны и завершение. */
class CallActivity : Activity() {

    /**
     * Built in `onCreate`; every view, colour and size in dp comes from it.
     */
    private lateinit var ui: Ui
    /**
     * Root column, rebuilt from scratch by each `render`; it also serves as the handler that the
     * `tick` runnable is posted to and removed from.
     */
    private lateinit var box: LinearLayout
    /**
     * Recreated by each `render`. It stays uninitialized if the first `render` finishes before
     * reaching it, which is why `showState` checks it.
     */
    private lateinit var state: TextView
    /**
     * DTMF keys pressed during this activity's life, appended in key order. The field outlives
     * each rebuild, so the digits stay on screen after any `render`.
     */
    private var typed = ""
    /**
     * Kept as one instance so that `onPause` unregisters the same object that `onResume`
     * registered.
     */
    private val refresher: () -> Unit = { render() }
    /**
     * Re-posts itself every 1000 ms until `onPause` removes it, so the talk time advances by the
     * second without a full rebuild.
     */
    private val tick = object : Runnable {
        override fun run() { showState(); box.postDelayed(this, 1000) }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ui = Ui(this)
        box = ui.vertical(24).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(ui.bg)
            // Adds the system bar heights to the 24dp top and bottom padding so nothing sits under
            // the status or navigation bar; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener { v, ins ->
                v.setPadding(ui.dp(24), ui.dp(24) + ins.systemWindowInsetTop, ui.dp(24), ui.dp(24) + ins.systemWindowInsetBottom)
                ins
            }
        }
        setContentView(box)
        answerIfAsked(intent)
    }

    /**
     * `setIntent` makes later `getIntent` calls see the newest intent; an "answer" tap that
     * reaches an already open screen still answers.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); answerIfAsked(intent) }

    // «Ответить» из уведомления открывает экран с answer = true
    private fun answerIfAsked(i: Intent?) { if (i?.getBooleanExtra("answer", false) == true) Calls.answer() }

    /**
     * Renders at once because changes made while paused reached no listener; the tick starts after
     * that first render.
     */
    override fun onResume() { super.onResume(); Calls.listen(refresher); render(); box.post(tick) }

    /**
     * Stops both the change callbacks and the ticking, so a screen in the background does no work.
     */
    override fun onPause() { super.onPause(); Calls.unlisten(refresher); box.removeCallbacks(tick) }

    /**
     * Each call clears the root and adds everything again. The current call state picks between
     * two layouts: answer/decline for a ringing call, or the in-call controls with keypad.
     */
    private fun render() {
        // Звонков не осталось — экран больше не нужен.
        val call = Calls.primary ?: run { finish(); return }
        box.removeAllViews()
        val num = Calls.number(call)
        val name = Data.nameOf(this, num)
        // Top of screen: avatar, then the name, then the number line, then the state line and the
        // optional last-note card.
        box.addView(ui.avatar(name, 96), LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)).apply { topMargin = ui.dp(24) })
        box.addView(ui.tv(name, 28f, ui.text, true).apply { gravity = Gravity.CENTER }, ui.lp(top = 14))
        // The number line is left out when the name shown already equals the formatted number, so
        // the same text is not printed twice.
        if (name != prettyNumber(num)) box.addView(ui.tv(prettyNumber(num), 16f, ui.sub).apply { gravity = Gravity.CENTER })
        state = ui.tv("", 16f, ui.accent).apply { gravity = Gravity.CENTER }
        box.addView(state, ui.lp(top = 8))
        // Fills the new state line now instead of waiting up to a second for the tick.
        showState()
        // Shows the newest note saved for this number, if there is one.
        Notes.last(this, num)?.let {
            box.addView(ui.tv("В прошлый раз: ${it.text}", 15f, ui.text).apply {
                setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10)); background = ui.round(ui.bg2, 14)
            }, ui.lp(top = 16))
        }
        // A zero-height view with weight 1 takes all spare height and pushes the buttons to the
        // bottom.
        box.addView(LinearLayout(this), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // A ringing call gets only decline and answer; the early return leaves out the toggles and
        // the keypad.
        if (call.state == android.telecom.Call.STATE_RINGING) {
            box.addView(ui.horizontal().apply {
                addView(ui.button("Отклонить", ui.red) { Calls.hangup() }, ui.lp(0, weight = 1f))
                addView(ui.button("Ответить", ui.green) { Calls.answer() }, ui.lp(0, weight = 1f, left = 12))
            }, ui.lp(top = 12))
            return
        }
        // Включённый переключатель — залитая кнопка, выключенный — мягкая.
        fun toggle(label: String, on: Boolean, flip: () -> Unit) =
            (if (on) ui.button(label) { flip(); render() } else ui.softButton(label) { flip(); render() })
        box.addView(ui.horizontal().apply {
            addView(toggle("Без звука", Calls.muted()) { Calls.toggleMute() }, ui.lp(0, weight = 1f))
            addView(toggle("Динамик", Calls.speaker()) { Calls.toggleSpeaker() }, ui.lp(0, weight = 1f, left = 8))
            // The hold toggle reads the call's own state rather than a stored flag, so it shows
            // whatever telecom reports.
            addView(toggle("Удержание", call.state == android.telecom.Call.STATE_HOLDING) { Calls.toggleHold() },
                ui.lp(0, weight = 1f, left = 8))
        }, ui.lp(top = 12))

        box.addView(ui.tv(typed, 24f, ui.text).apply { gravity = Gravity.CENTER }, ui.lp(top = 8))
        // Four rows of three keys give the usual 3×4 phone keypad.
        for (row in listOf("123", "456", "789", "*0#")) {
            box.addView(ui.horizontal().apply {
                row.forEach { ch ->
                    addView(ui.tv(ch.toString(), 26f, ui.text).apply {
                        gravity = Gravity.CENTER; background = ui.ripple(ui.bg2, 28)
                        // Sends the tone, records the digit and rebuilds so the digit line shows
                        // it.
                        setOnClickListener { Calls.dtmf(ch); typed += ch; render() }
                    }, LinearLayout.LayoutParams(0, ui.dp(52), 1f).apply { setMargins(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4)) })
                }
            })
        }
        box.addView(ui.button("Завершить", ui.red) { Calls.hangup() }, ui.lp(top = 12))
    }

    /** Состояние звонка, а после соединения — время разговора. */
    private fun showState() {
        // `render` may finish the activity before creating `state` while a tick is already posted.
        if (!::state.isInitialized) return
        val call = Calls.primary ?: return
        // Time in ms at which the call connected; there is no entry for a call that has not
        // connected.
        val since = Calls.connectedAt[call]
        // A non-empty status text wins. Otherwise the time since connecting is shown; for example,
        // a call that connected 65 000 ms ago passes 65 000 to `Ui.clock`. With neither, the line
        // is empty.
        state.text = Calls.stateText(call).ifEmpty { since?.let { Ui.clock(System.currentTimeMillis() - it) } ?: "" }
    }
}
