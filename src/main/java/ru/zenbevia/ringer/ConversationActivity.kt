/*
 * Shows one SMS conversation as chat bubbles and lets the user type, dictate and send a message.
 * onCreate takes the address and thread id from intent extras or from an sms/mms URI, then builds
 * the header, an optional recipient field, the message list and the composer. While the activity
 * is resumed, a refresher is registered with SmsReceiver.listeners, and load fetches messages
 * through Net.bg into msgs before refreshing the adapter. send resolves the recipient on the first
 * message, sends, and schedules a reload.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class ConversationActivity : Activity() {
    private lateinit var ui: Ui
    private lateinit var title: TextView
    private lateinit var lv: ListView
    private lateinit var input: EditText
    private lateinit var to: EditText

    private var address = ""
    private var thread = 0L
    private var msgs: List<Sms> = emptyList()
    /**
     * Kept in a field so that onResume adds and onPause removes the same lambda instance, because
     * a new lambda would not match the registered one.
     */
    private val refresher: () -> Unit = { load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        address = intent.getStringExtra("address") ?: ""
        thread = intent.getLongExtra("thread", 0)
        // The part of the URI after the scheme and before '?' becomes the address, so
        // "smsto:+123456?body=x" gives "+123456". startsWith also matches smsto and mmsto.
        intent.data?.let { uri ->
            if (uri.scheme?.startsWith("sms") == true) address = uri.schemeSpecificPart.substringBefore('?')
            else if (uri.scheme?.startsWith("mms") == true) address = uri.schemeSpecificPart.substringBefore('?')
        }
        // The sms_body extra wins over EXTRA_TEXT, and an empty string is used when neither is
        // present.
        val prefillText = intent.getStringExtra("sms_body") ?: intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""

        val root = ui.vertical(); root.setBackgroundColor(ui.bg)

        // шапка
        val bar = ui.horizontal().apply { setPadding(ui.dp(8), ui.dp(10), ui.dp(8), ui.dp(10)); setBackgroundColor(ui.bg2) }
        bar.addView(ui.tv("←", 22f, ui.text).apply { setPadding(ui.dp(12), 0, ui.dp(12), 0); setOnClickListener { finish() } })
        title = ui.tv("", 18f, ui.text, true).apply { maxLines = 1 }
        bar.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bar.addView(ui.tv("📞", 20f, ui.accent).apply { setPadding(ui.dp(14), 0, ui.dp(14), 0); setOnClickListener { if (address.isNotBlank()) Phone.call(this@ConversationActivity, address) } })
        root.addView(bar)

        // новое сообщение — адрес
        to = ui.input("Кому: номер или имя")
        to.isSingleLine = true
        // The recipient field is shown only when no address arrived with the intent, meaning a new
        // message is being composed.
        to.visibility = if (address.isBlank()) View.VISIBLE else View.GONE
        root.addView(to, ui.lp(marginH = 8, marginV = 12))

        lv = ListView(this).apply {
            setDivider(null)
            // Together with stack-from-bottom, this keeps the newest messages at the bottom and
            // scrolls to them on every data change.
            transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
            isStackFromBottom = true
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            clipToPadding = false
        }
        lv.adapter = object : BaseAdapter() {
            override fun getCount() = msgs.size
            override fun getItem(i: Int) = msgs[i]
            override fun getItemId(i: Int) = msgs[i].id
            override fun getView(i: Int, cv: View?, p: ViewGroup?): View {
                val m = msgs[i]
                // A recycled row is reused as is. A new row holds exactly one TextView child,
                // which the cast below relies on.
                val wrap = cv as? LinearLayout ?: LinearLayout(this@ConversationActivity).apply {
                    setPadding(ui.dp(12), ui.dp(3), ui.dp(12), ui.dp(3))
                    // The bubble width is capped at 78% of the screen, so a 1080 px wide display
                    // allows 842 px.
                    addView(ui.tv("", 15.5f).apply { setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9)); maxWidth = (resources.displayMetrics.widthPixels * 0.78).toInt() })
                }
                val bubble = wrap.getChildAt(0) as TextView
                bubble.text = m.body + "\n" + Ui.shortTime(m.date)
                // The user's own messages align to the end with an accent bubble and white text,
                // while incoming ones align to the start.
                wrap.gravity = if (m.mine) Gravity.END else Gravity.START
                bubble.background = ui.round(if (m.mine) ui.accent else ui.bg2, 18)
                bubble.setTextColor(if (m.mine) Color.WHITE else ui.text)
                return wrap
            }
        }
        root.addView(lv, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // композер: текст + микрофон + отправка
        val comp = ui.horizontal().apply { setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(10)) }
        comp.addView(ui.tv("🎙", 22f, ui.accent).apply {
            setPadding(ui.dp(8), 0, ui.dp(10), 0)
            setOnClickListener {
                try {
                    // Request code 5 is matched in onActivityResult. Any exception, such as no
                    // speech recognizer being installed, is swallowed, so the tap does nothing.
                    this@ConversationActivity.startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU"), 5)
                } catch (_: Exception) { }
            }
        })
        input = ui.input("Сообщение").apply { maxLines = 5; setText(prefillText) }
        comp.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        comp.addView(ui.tv("➤", 24f, ui.accent).apply { setPadding(ui.dp(12), 0, ui.dp(8), 0); setOnClickListener { send() } })
        root.addView(comp)

        // The root is padded by the top and bottom system insets so the header and composer stay
        // clear of the system bars.
        root.setOnApplyWindowInsetsListener { v, ins -> v.setPadding(0, ins.systemWindowInsetTop, 0, ins.systemWindowInsetBottom); ins }
        setContentView(root)
        renderTitle()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // Only the top recognition result is used, and the method returns when there is none.
            val spoken = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: return
            val cur = input.text.toString().trim()
            val add = spoken.replaceFirstChar { it.uppercase() }
            // Dictated text is appended after a space, and the trim drops that space when the
            // input was empty, so "" plus "hello" gives "Hello". The cursor then moves to the end.
            input.setText("$cur $add".trim())
            input.setSelection(input.text.length)
        }
    }

    override fun onResume() { super.onResume(); SmsReceiver.listeners.add(refresher); load() }
    override fun onPause() { super.onPause(); SmsReceiver.listeners.remove(refresher) }

    private fun renderTitle() {
        title.text = if (address.isBlank()) "Новое сообщение" else Data.nameOf(this, address)
    }

    private fun load() {
        // A new conversation without an address has nothing to load.
        if (address.isBlank()) return
        // The address and thread are captured at call time for the background query. The callback
        // reads the thread field when it runs.
        val addr = address
        val tid = thread
        Net.bg({ Data.messages(this, tid, addr) }) { res, _ ->
            msgs = res ?: emptyList()
            (lv.adapter as BaseAdapter).notifyDataSetChanged()
            if (thread > 0) Data.markRead(this, thread)
        }
    }

    private fun send() {
        val body = input.text.toString().trim()
        if (body.isEmpty()) return

        if (address.isBlank()) {
            var raw = to.text.toString().trim()
            // Если не похоже на номер - ищем контакт по имени
            val looksLikeNumber = raw.count { it.isDigit() } >= 5
            if (!looksLikeNumber) {
                val hit = Brain.find(Data.contacts(this), raw).firstOrNull()
                raw = hit?.main ?: ""
            }
            address = raw
            // The address stays blank on failure, so the user can correct the field and send
            // again.
            if (address.isBlank()) { to.error = "Не нашёл такого контакта"; return }
            to.visibility = View.GONE
            thread = Data.threadIdFor(this, address)
            renderTitle()
        }

        val ok = Phone.sendSms(this, address, body)
        // The text is cleared only when Phone.sendSms reports success, so a failed message stays
        // in the input.
        if (ok) {
            input.setText("")
            if (thread == 0L) thread = Data.threadIdFor(this, address)
            // The list is reloaded 400 ms later on the main thread through the ListView's handler.
            lv.postDelayed({ load() }, 400)
        }
    }
}
