/*
 * Shows one contact, or a bare number, as a single scrolling screen with a header, call and SMS
 * buttons, each number, an action row, notes and recent calls. ContactActivity takes the number
 * and id from intent extras and rebuilds every view in render, both on resume and after each
 * change it makes. That way edits made in dialogs or other screens show up without separate
 * refresh code. The pickFolder and askFolderName dialogs are top-level helpers that report back
 * through callbacks. pickFolder hands off to askFolderName when the user asks for a new folder.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class ContactActivity : Activity() {

    private lateinit var ui: Ui
    private lateinit var box: LinearLayout
    /**
     * Stays empty when the intent has no "number" extra until render fills it from the found
     * contact.
     */
    private var number = ""
    /**
     * Zero means no contact id was passed, so render looks up by number only.
     */
    private var id = 0L

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ui = Ui(this)
        number = intent.getStringExtra("number") ?: ""
        id = intent.getLongExtra("id", 0)
        box = ui.vertical(20)
        val sc = ScrollView(this).apply {
            setBackgroundColor(ui.bg)
            addView(box)
            // Keep content clear of the status and navigation bars
            setOnApplyWindowInsetsListener { v, ins ->
                v.setPadding(0, ins.systemWindowInsetTop, 0, ins.systemWindowInsetBottom)
                ins
            }
        }
        setContentView(sc)
    }

    /**
     * Rendering here refreshes the screen after returning from the contact editor, conversation or
     * dialer.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // render runs again after every action, so old views must go first or each section would
        // appear twice.
        box.removeAllViews()
        // A positive id is tried first; if that lookup gives null, the number lookup is the
        // fallback.
        val c = (if (id > 0) Data.contact(this, id) else null) ?: Data.byNumber(this, number)
        // With only an id given, the contact's main number becomes the number used for calls, SMS,
        // notes, reminders and call matching.
        if (number.isBlank()) number = c?.main ?: ""
        val name = c?.name ?: prettyNumber(number)

        box.addView(ui.tv("←", 22f, ui.text).apply {
            setPadding(0, 0, ui.dp(20), ui.dp(10)); setOnClickListener { finish() }
        })

        box.addView(ui.vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ui.avatar(name, 84))
            addView(ui.tv(name, 24f, ui.text, true).apply {
                gravity = Gravity.CENTER; setPadding(0, ui.dp(10), 0, 0)
            })
        }, ui.lp())

        box.addView(ui.horizontal().apply {
            gravity = Gravity.CENTER
            addView(ui.button("📞 Позвонить", ui.green) { Phone.call(this@ContactActivity, number) },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.softButton("💬 СМС") {
                startActivity(Intent(this@ContactActivity, ConversationActivity::class.java)
                    .putExtra("address", number))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = ui.dp(10) })
        }, ui.lp(top = 18))

        (c?.numbers ?: listOf(number)).forEach { n ->
            box.addView(Ui.Row(ui).apply {
                set(prettyNumber(n), "нажмите — позвонить", "")
                // Each row dials its own number n, not the screen's main number.
                setOnClickListener { Phone.call(this@ContactActivity, n) }
            }, ui.lp(top = 6))
        }

        box.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(ui.horizontal().apply {
                // A null contact means an unsaved number, so only the save button replaces star,
                // folder and edit.
                if (c != null) {
                    addView(ui.softButton(if (c.starred) "★ В избранном" else "☆ В избранное") {
                        // Writes the flipped flag and re-renders so the label switches between the
                        // two star texts.
                        Data.setStarred(this@ContactActivity, c.id, !c.starred); render()
                    })
                    // The folder is keyed by the contact's main number, the same key pickFolder
                    // receives below.
                    val folder = Folders.of(this@ContactActivity, c.main)
                    addView(ui.softButton("📁 ${folder ?: "В папку"}") {
                        pickFolder(this@ContactActivity, ui, c.main, c.name) { render() }
                    }, ui.lp(width = WRAP_CONTENT, left = 8))
                    addView(ui.softButton("✎ Изменить") {
                        // Any exception from starting the editor is dropped, so the tap just does
                        // nothing.
                        try {
                            startActivity(Intent(Intent.ACTION_EDIT, Data.systemContactUri(c.id)))
                        } catch (_: Exception) {}
                    }, ui.lp(width = WRAP_CONTENT, left = 8))
                } else {
                    addView(ui.softButton("+ Сохранить контакт") { saveDialog() })
                }
                addView(ui.softButton("⏰ Через час") {
                    Phone.remind(this@ContactActivity, number, name, 60)
                    Toast.makeText(this@ContactActivity, "Напомню перезвонить через час", Toast.LENGTH_SHORT).show()
                })
            })
        }, ui.lp(top = 14))

        box.addView(ui.tv("Заметки", 18f, ui.text, true).apply { setPadding(0, ui.dp(24), 0, ui.dp(4)) })
        box.addView(ui.tv("О чём говорили и договорились. Покажу, когда этот человек позвонит снова.", 13f, ui.sub))
        val input = ui.input("Новая заметка")
        box.addView(ui.horizontal().apply {
            addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.button("+") {
                val t = input.text.toString()
                // Blank text is ignored; render rebuilds the input, leaving it empty after a save.
                if (t.isNotBlank()) { Notes.add(this@ContactActivity, number, t); render() }
            }, ui.lp(width = WRAP_CONTENT, left = 8))
        }, ui.lp(top = 8))
        Notes.of(this, number).forEach { note ->
            box.addView(ui.vertical(12).apply {
                background = ui.round(ui.bg2, 14)
                addView(ui.tv(note.text, 15.5f))
                addView(ui.tv(Ui.shortTime(note.at) + "  · удержите, чтобы удалить", 12f, ui.sub))
                // A note is removed by its number and at time; returning true consumes the long
                // press.
                setOnLongClickListener { Notes.remove(this@ContactActivity, number, note.at); render(); true }
            }, ui.lp(top = 8))
        }

        // Recent calls with this number
        val calls = Data.calls(this, 300).filter { numKey(it.number) == numKey(number) }.take(10)
        // calls was filtered by comparing numKey of both numbers, and at most 10 matches are kept;
        // with none, the heading is skipped.
        if (calls.isNotEmpty()) {
            box.addView(ui.tv("Звонки", 18f, ui.text, true).apply { setPadding(0, ui.dp(24), 0, ui.dp(4)) })
            calls.forEach {
                // missed is checked before incoming, so a missed call is always labelled missed; a
                // duration is appended only when above zero.
                val txt = (when {
                    it.missed -> "✕ пропущенный"; it.incoming -> "↙ входящий"; else -> "↗ исходящий"
                }) + " · " + Ui.shortTime(it.date) +
                        if (it.duration > 0) " · " + Ui.duration(it.duration) else ""
                box.addView(ui.tv(txt, 14f, if (it.missed) ui.red else ui.sub).apply {
                    setPadding(0, ui.dp(4), 0, ui.dp(4))
                })
            }
        }
    }

    /**
     * Only offered when no contact matched, and it saves the current number under the typed name.
     */
    private fun saveDialog() {
        val name = ui.input("Имя")
        AlertDialog.Builder(this)
            .setTitle("Сохранить " + prettyNumber(number))
            .setView(LinearLayout(this).apply {
                setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(name, ui.lp())
            })
            .setPositiveButton("Сохранить") { _, _ ->
                if (name.text.isNotBlank() && Data.addContact(this, name.text.toString().trim(), number))
                    // Re-render happens only for a non-blank name and a true result from
                    // addContact, after which the contact is found and the action row changes.
                    render()
            }
            .setNegativeButton("Отмена", null).show()
    }
}

/** Диалог выбора папки: списком из существующих + «новая», «без папки». */
fun pickFolder(a: Activity, ui: Ui, number: String, name: String, done: () -> Unit) {
    // Items are the folder names, then "no folder" at index names.size, then "new folder". With
    // two folders, indexes 0–1 pick one, 2 clears it and 3 asks for a name.
    val names = Folders.names(a)
    val cur = Folders.of(a, number)
    // The tick marks the current folder in the shown text only; the stored value comes from
    // names[which] without it.
    val items = (names.map { (if (it == cur) "✓ " else "") + it } +
            listOf("Без папки", "+ Новая папка…")).toTypedArray()
    AlertDialog.Builder(a).setTitle("Папка для: $name").setItems(items) { _, which ->
        when {
            which < names.size -> { Folders.set(a, number, names[which]); done() }
            which == names.size -> { Folders.set(a, number, null); done() }
            else -> askFolderName(a, ui, "Новая папка", "") { n ->
                Folders.set(a, number, n); done()
            }
        }
    }.show()
}

/**
 * The trimmed text goes to ok only when non-empty; cancelling or leaving it blank never calls ok,
 * so pickFolder's done is not called either.
 */
fun askFolderName(a: Activity, ui: Ui, title: String, value: String, ok: (String) -> Unit) {
    val input = ui.input("Например, Семья").apply { setText(value); isSingleLine = true }
    AlertDialog.Builder(a).setTitle(title)
        .setView(LinearLayout(a).apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(input, ui.lp()) })
        .setPositiveButton("Готово") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(ok) }
        .setNegativeButton("Отмена", null).show()
}
