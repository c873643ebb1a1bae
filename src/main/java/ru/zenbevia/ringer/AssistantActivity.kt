/*
 * Shows a bottom-sheet assistant window, built entirely in code, that takes a request by voice, by
 * typing or by tapping an example, and carries it out. Voice comes from an in-app
 * SpeechRecognizer, or from the system recognizer activity when no recognition service is
 * available. Every input path ends in process(), which hands the phrase to Brain.understand
 * through Net.bg and passes the returned Action to run(). run() chooses a branch by the action's
 * kind, writes lines into the result area and speaks them through TextToSpeech. Calls and SMS go
 * through a countdown confirmation driven by the main-looper handler. Any new input cancels a
 * pending countdown first, so a stale action cannot fire.
 */
package ru.zenbevia.ringer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** The assistant window: you speak (or type), the assistant understands and acts. */
class AssistantActivity : Activity(), TextToSpeech.OnInitListener {

    /**
     * The views are created in onCreate and are used by every other method, including the
     * recognizer callbacks.
     */
    private lateinit var ui: Ui
    private lateinit var status: TextView
    private lateinit var heard: TextView
    private lateinit var mic: TextView
    private lateinit var result: LinearLayout
    private lateinit var typed: EditText

    /**
     * Created on the first listen() and reused after that; it is destroyed in onDestroy.
     */
    private var sr: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Stays false until onInit reports success. Until then, say() parks its text in pendingSay
     * instead of speaking.
     */
    private var ttsReady = false
    /**
     * Set in listen() and cleared in stopUi(). The mic button reads it to decide between stopping
     * and starting recognition.
     */
    private var listening = false
    /**
     * Holds the runnable that confirm() has scheduled, or null when no countdown is running.
     */
    var countdown: Runnable? = null
    /**
     * Bound to the main looper, so delayed runnables can touch views directly.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)

        val root = FrameLayout(this)
        // A tap on the dimmed area around the sheet closes the window.
        root.setOnClickListener { finish() }

        val sheet = ui.vertical(20).apply {
            background = GradientDrawable().apply {
                setColor(ui.bg)
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners. Indices 0–3 round only the two top corners by 26dp,
                // because the sheet sits at the bottom of the screen.
                cornerRadii = FloatArray(8) { i -> if (i < 4) ui.dp(26).toFloat() else 0f }
            }
            // Being clickable, the sheet consumes taps on itself, so they do not reach root and
            // close the window.
            isClickable = true
        }

        status = ui.tv("Слушаю…", 14f, ui.accent, bold = true)
        heard = ui.tv("Скажите, что сделать", 22f, ui.text, bold = true)
        heard.setPadding(0, ui.dp(6), 0, ui.dp(4))
        result = ui.vertical()

        sheet.addView(status)
        sheet.addView(heard)

        val scroll = android.widget.ScrollView(this)
        scroll.addView(result)
        sheet.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Row: typing field + mic
        val row = ui.horizontal()
        row.setPadding(0, ui.dp(14), 0, 0)
        typed = ui.input("или напишите…").apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_GO
            // Every editor action is consumed. Blank input is ignored, and the field is cleared
            // before the text is processed.
            setOnEditorActionListener { _, _, _ ->
                val t = text.toString().trim()
                if (t.isNotEmpty()) { setText(""); process(t) }
                true
            }
        }
        // Width 0 with weight 1 lets the field take whatever width is left after the 64dp mic and
        // its 12dp margin.
        row.addView(typed, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        mic = ui.tv("🎙", 26f, Color.WHITE).also {
            it.gravity = Gravity.CENTER
            it.background = ui.ripple(ui.accent, 32)
            it.setOnClickListener {
                // Stopping makes the recognizer deliver its results or an error through the
                // listener.
                if (listening) sr?.stopListening() else listen()
            }
        }
        row.addView(mic, LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)).apply { leftMargin = ui.dp(12) })
        sheet.addView(row)

        root.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Adds the bottom system inset to the padding so the input row stays above the navigation
        // bar. The insets are returned unchanged.
        root.setOnApplyWindowInsetsListener { _, insets ->
            sheet.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20) + insets.systemWindowInsetBottom)
            insets
        }
        setContentView(root)

        // Initialization is asynchronous and completes in onInit.
        tts = TextToSpeech(this, this)
        hints()
        // Request code 1 is not checked later; the result handler simply re-checks the permission
        // itself.
        if (Data.has(this, Manifest.permission.RECORD_AUDIO)) listen()
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (Data.has(this, Manifest.permission.RECORD_AUDIO)) listen()
        else { status.text = "Нужен доступ к микрофону"; heard.text = "Можно написать текстом ниже" }
    }

    override fun onInit(st: Int) {
        if (st == TextToSpeech.SUCCESS) {
            // Only the most recent queued phrase is spoken here. It is then cleared.
            tts?.language = Locale("ru", "RU")
            ttsReady = true
            pendingSay?.let { say(it) }; pendingSay = null
        }
    }
    private var pendingSay: String? = null

    /**
     * The countdown is cancelled before the recognizer and speech engine are released, so a
     * delayed action cannot fire after teardown.
     */
    override fun onDestroy() { cancelCountdown(); sr?.destroy(); tts?.shutdown(); super.onDestroy() }

    private fun say(text: String) {
        // When speech is turned off or the text is blank, nothing is spoken and nothing is queued.
        // A later call overwrites an earlier pending phrase.
        if (!Prefs.speak(this) || text.isBlank()) return
        if (!ttsReady) { pendingSay = text; return }
        // QUEUE_FLUSH cuts off whatever is being spoken at the moment.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "r")
    }

    private fun hints() {
        // Each example is a tappable row that sends its exact text to process(), as if it had been
        // spoken.
        result.removeAllViews()
        result.addView(ui.tv("Например:", 13f, ui.sub).apply { setPadding(0, ui.dp(10), 0, ui.dp(4)) })
        for (s in listOf(
            "Позвони маме", "Напиши Пете, что опоздаю на 10 минут",
            "Кто мне звонил?", "Прочитай последнее сообщение",
            "Напомни перезвонить Ане через час", "Перезвони"
        )) {
            result.addView(ui.tv("«$s»", 15f, ui.text).apply {
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
                background = ui.ripple(ui.bg2, 12)
                setOnClickListener { process(s) }
            }, ui.lp(top = 4))
        }
    }

    private fun listen() {
        cancelCountdown()
        tts?.stop()
        // The fallback activity uses request code 7, and its answer arrives in onActivityResult.
        // If no activity can handle the intent, the exception only changes the status text.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            try {
                startActivityForResult(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 7
                )
            } catch (_: Exception) { status.text = "Распознавание речи недоступно — напишите текстом" }
            return
        }
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(this).apply { setRecognitionListener(listener) }
        }
        status.text = "Слушаю…"; heard.text = "Говорите"; heard.setTextColor(ui.sub)
        listening = true; mic.background = ui.ripple(ui.red, 32)
        // Partial results feed onPartialResults, which shows the phrase live while the user
        // speaks.
        sr?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        // Only the first candidate is used. A cancelled or empty result is ignored silently.
        if (req == 7 && res == RESULT_OK && data != null) {
            val t = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (t != null) process(t)
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(p: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(v: Float) {
            // The level is clamped to 0..10 and mapped to a scale of 1..1.25. For example, v = 6
            // gives 1 + 6/40 = 1.15, and negative levels stay at 1.
            val s = 1f + v.coerceIn(0f, 10f) / 40f; mic.scaleX = s; mic.scaleY = s
        }
        override fun onBufferReceived(b: ByteArray?) {}
        // The results themselves come later, through onResults or onError.
        override fun onEndOfSpeech() { stopUi() }
        override fun onError(e: Int) {
            stopUi()
            // "No match" and a speech timeout get a retry hint; every other error code is shown by
            // its number.
            status.text = when (e) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "Не расслышал — нажмите 🎙 и скажите ещё раз"
                else -> "Микрофон занят или нет связи (код $e)"
            }
            heard.text = "Скажите, что сделать"
        }
        override fun onResults(r: Bundle?) {
            stopUi()
            // Only the top hypothesis is processed. A null bundle or an empty list leaves the
            // screen as stopUi left it.
            r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { process(it) }
        }
        override fun onPartialResults(p: Bundle?) {
            val s = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!s.isNullOrBlank()) { heard.text = s; heard.setTextColor(ui.text) }
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Undoes the level pulsing from onRmsChanged and the red recording colour.
     */
    private fun stopUi() { listening = false; mic.scaleX = 1f; mic.scaleY = 1f; mic.background = ui.ripple(ui.accent, 32) }

    // ---------- flow ----------

    private fun process(said: String) {
        // A confirmation left over from an earlier action must not fire once a new phrase arrives.
        cancelCountdown()
        // Capitalization is only for display; Brain receives the raw phrase.
        heard.text = said.replaceFirstChar { it.uppercase() }
        heard.setTextColor(ui.text)
        status.text = "Думаю…"
        result.removeAllViews()
        // A null action becomes kind "unknown". That kind matches none of the branches in run, so
        // it falls into the else branch.
        Net.bg({ Brain.understand(this, said) }) { action, _ -> run(action ?: Action("unknown")) }
    }

    private fun run(a: Action) {
        result.removeAllViews()
        // Ambiguous: ask which one.
        if (a.choices.isNotEmpty()) {
            status.text = "Кого именно?"
            say("Кого именно?")
            for (c in a.choices) {
                val row = Ui.Row(ui); row.set(c.name, prettyNumber(c.main), "")
                row.setOnClickListener { run(a.with(c)) }
                result.addView(row)
            }
            return
        }
        // These four kinds need a number, and the check runs before dispatch. read_sms and missed
        // are not in the set: read_sms treats a blank number as "any sender".
        if (a.kind in setOf("call", "sms", "remind", "open") && a.number.isBlank()) {
            status.text = "Не нашёл в контактах"
            line("Нет контакта «${a.target}». Скажите иначе или назовите номер.")
            say("Не нашёл ${a.target} в контактах")
            return
        }
        when (a.kind) {
            "say" -> { status.text = "Рингер"; line(a.say); say(a.say) }

            "call" -> {
                status.text = "Звонок"
                // The second line with the number appears only when a contact was found. Otherwise
                // the number already serves as the title.
                line("📞 " + (a.contact?.name ?: prettyNumber(a.number)) +
                    if (a.contact == null) "" else "\n" + prettyNumber(a.number))
                // A note saved for this number, if there is one, is shown under the call line.
                Notes.last(this, a.number)?.let { line("📝 В прошлый раз: " + it.text, ui.sub) }
                say("Звоню ${a.who}")
                // The buttons view passed to the callback is not used here; the call starts and
                // the window closes.
                confirm("Звоню") { Phone.call(this, a.number); finish() }
            }

            "open" -> {
                startActivity(Intent(this, ContactActivity::class.java)
                    .putExtra("number", a.number).putExtra("id", a.contact?.id ?: 0L))
                finish()
            }

            "sms" -> {
                if (a.text.isBlank()) { // no text given → just open the chat
                    startActivity(Intent(this, ConversationActivity::class.java).putExtra("address", a.number))
                    finish(); return
                }
                status.text = "Сообщение"
                line("💬 " + (a.contact?.name ?: prettyNumber(a.number)))
                line("«${a.text}»", ui.text, 18f)
                say("Отправлю ${a.who}: ${a.text}")
                // extra = 2 gives SMS two more seconds than a call. For example, confirmSec 3
                // gives a 5-second countdown.
                confirm("Отправлю", extra = 2) { buttons ->
                    // The window closes only on a successful send, and its buttons go so the
                    // message is not sent twice. On failure it stays open with the status unchanged.
                    if (Phone.sendSms(this, a.number, a.text)) {
                        buttons.visibility = View.GONE
                        status.text = "Отправлено ✓"
                        say("Отправлено")
                        // The 1.2 s delay leaves "Отправлено ✓" on screen briefly before the
                        // window closes.
                        handler.postDelayed({ finish() }, 1200)
                    }
                }
            }

            "read_sms" -> {
                // A blank number becomes null, so the latest incoming message from any sender is
                // read.
                val m = Data.lastIncoming(this, a.number.ifBlank { null })
                if (m == null) { status.text = "Сообщения"; line("Входящих сообщений нет"); say("Сообщений нет") }
                else {
                    val name = Data.nameOf(this, m.address)
                    status.text = "Сообщение · " + Ui.shortTime(m.date)
                    line("💬 $name"); line(m.body, ui.text, 17f)
                    say("$name пишет: ${m.body}")
                    result.addView(ui.horizontal().apply {
                        addView(ui.softButton("Ответить") {
                            startActivity(Intent(this@AssistantActivity, ConversationActivity::class.java)
                                .putExtra("address", m.address))
                            finish()
                        })
                        addView(ui.softButton("Позвонить") { Phone.call(this@AssistantActivity, m.address); finish() },
                            ui.lp(WRAP_CONTENT, left = 8))
                    }, ui.lp(top = 10))
                }
            }

            "remind" -> {
                // The reminder is set without a confirmation, and the window closes 2.5 s later.
                Phone.remind(this, a.number, a.contact?.name ?: a.who, a.minutes)
                status.text = "Напоминание"
                val s = "Напомню перезвонить ${a.who} через ${Phone.minutesText(a.minutes)}"
                line("⏰ $s"); say(s)
                handler.postDelayed({ finish() }, 2500)
            }

            "missed" -> {
                status.text = "Пропущенные"
                // Looks through the 100 calls returned by Data.calls and keeps missed ones from
                // the last 3 × 86,400,000 ms = 72 h. At most 5 are shown, in list order.
                val list = Data.calls(this, 100).filter { it.missed && System.currentTimeMillis() - it.date < 3 * 86_400_000L }.take(5)
                if (list.isEmpty()) { line("Пропущенных нет 👌"); say("Пропущенных нет") }
                else {
                    say("Пропущенные: " + list.joinToString(", ") { "${Data.nameOf(this, it.number)} ${Ui.shortTime(it.date)}" })
                    for (c in list) {
                        val row = Ui.Row(ui); row.set(Data.nameOf(this, c.number),
                            "✕ пропущенный — нажмите, чтобы перезвонить", Ui.shortTime(c.date), ui.red)
                        row.setOnClickListener { Phone.call(this, c.number); finish() }
                        result.addView(row)
                    }
                }
            }

            else -> {
                status.text = "Не понял"
                line(a.say.ifBlank {
                    "Попробуйте так: «позвони маме» или «напиши Пете, что опоздаю»."
                })
                say(a.say.ifBlank { "Не понял. Скажите, например: позвони маме" })
                // This extra hint appears only while Prefs.linked is false.
                if (!Prefs.linked(this))
                    line("Свяжите телефон с сайтом в настройках — тогда помогать будет нейросеть и поймёт любые фразы.", ui.sub, 13f)
            }
        }
    }

    // ---------- confirm window with countdown ----------

    private fun line(s: String, color: Int = ui.text, size: Float = 16f) {
        // Every text line in the result area goes through here: 16sp in the main text colour
        // unless told otherwise.
        result.addView(ui.tv(s, size, color).apply { setPadding(0, ui.dp(6), 0, ui.dp(2)) })
    }

    private fun confirm(verb: String, extra: Int = 0, go: (View) -> Unit) {
        // The runnable below captures this variable and decrements it once per second.
        var left = Prefs.confirmSec(this) + extra
        val cd = ui.tv("", 14f, ui.sub)
        val buttons = ui.horizontal()
        // Cancelling first keeps the countdown from calling go a second time after the button
        // press.
        val ok = ui.button("$verb сейчас") { cancelCountdown(); go(buttons) }
        val cancel = ui.softButton("Отмена") {
            // The buttons stay visible after cancelling, so the action can still be triggered with
            // the first button.
            cancelCountdown(); tts?.stop(); status.text = "Отменено"; cd.text = ""
        }
        buttons.addView(ok)
        buttons.addView(cancel, ui.lp(WRAP_CONTENT, left = 8))
        result.addView(cd, ui.lp(top = 10))
        result.addView(buttons, ui.lp(top = 6))

        // With zero or fewer seconds the action runs at once. The buttons are still added, but no
        // countdown is scheduled.
        if (left <= 0) { go(buttons); return }
        // Trace with left = 3: ticks show 3, 2 and 1 one second apart, and left reaches 0. The
        // next tick clears countdown and calls go, about 3 s after the first post.
        countdown = object : Runnable {
            override fun run() {
                if (left <= 0) { countdown = null; go(buttons); return }
                cd.text = "$verb через $left…"
                left--
                handler.postDelayed(this, 1000)
            }
        }.also { handler.post(it) }
    }

    /**
     * Removing the posted runnable is the only way to stop a countdown. listen(), process(),
     * onDestroy and both buttons rely on it, so no action fires after the user moves on or the
     * window is gone.
     */
    private fun cancelCountdown() { countdown?.let { handler.removeCallbacks(it) }; countdown = null }
}
