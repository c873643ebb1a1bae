/*
 * Builds the settings screen in code as one vertical column inside a ScrollView, and rebuilds that
 * column from scratch whenever its content may have changed. render clears the column and refills
 * it from the current values in Prefs, Phone, Data, Crash and BuildConfig, so the views keep no
 * state between passes. Button and switch handlers write to Prefs, then either call render again
 * or update a status label in place. onCreate must run before any render, because render writes
 * into the column created there.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch

class SettingsActivity : Activity() {

    /**
     * Both are assigned in onCreate; box is the column that every render empties and refills.
     */
    private lateinit var ui: Ui
    private lateinit var box: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ui = Ui(this)
        box = ui.vertical(20)
        val sc = ScrollView(this).apply {
            setBackgroundColor(ui.bg)
            addView(box)
            // Pads the top and bottom by the system bar insets so the content is not drawn under
            // the status or navigation bar; the insets are returned unchanged.
            setOnApplyWindowInsetsListener { v, ins ->
                v.setPadding(0, ins.systemWindowInsetTop, 0, ins.systemWindowInsetBottom); ins
            }
        }
        setContentView(sc)
    }

    override fun onResume() {
        super.onResume(); render()
        // Открыть шторку обновления, если экран запущен с флагом "update"
        if (intent.getBooleanExtra("update", false)) {
            // Removing the flag from the activity's own intent stops a later resume, for example
            // after the sheet closes, from opening the sheet again.
            intent.removeExtra("update")
            startActivity(Intent(this, UpdateSheet::class.java))
        }
    }

    private fun section(t: String) {
        box.addView(ui.tv(t, 18f, ui.text, true).apply { setPadding(0, ui.dp(26), 0, ui.dp(6)) })
    }
    private fun note(t: String) {
        box.addView(ui.tv(t, 13.5f, ui.sub).apply { setPadding(0, 0, 0, ui.dp(6)) })
    }

    private fun render() {
        // render runs many times per visit, so without clearing first every section would be
        // appended again below the old one.
        box.removeAllViews()
        // Заголовок
        val head = ui.horizontal()
        head.addView(ui.tv("←", 22f, ui.text).apply {
            setPadding(0, 0, ui.dp(16), 0); setOnClickListener { finish() }
        })
        head.addView(ui.tv("Настройки", 24f, ui.text, true))
        box.addView(head)

        // ── Роли ─────────────────────────────────────────────────
        section("Главное приложение")
        val dialer = Phone.isDefaultDialer(this)
        val sms = Data.isDefaultSms(this)
        note((if (dialer) "✓" else "✕") + " Звонки идут через Рингер\n" +
             (if (sms) "✓" else "✕") + " СМС приходят в Рингер")
        // These buttons appear only while the role is missing. roleIntent may return null, and
        // then the tap does nothing. Whatever the request code, the result lands in
        // onActivityResult, which re-renders so the check marks show the new state.
        if (!dialer) box.addView(ui.softButton("Сделать Рингер «Телефоном»") {
            val i = Phone.roleIntent(this, RoleManager.ROLE_DIALER)
            if (i != null) @Suppress("DEPRECATION") startActivityForResult(i, 1)
        }, ui.lp(width = WRAP_CONTENT, top = 4))
        if (!sms) box.addView(ui.softButton("Сделать Рингер приложением СМС") {
            val i = Phone.roleIntent(this, RoleManager.ROLE_SMS)
            if (i != null) @Suppress("DEPRECATION") startActivityForResult(i, 2)
        }, ui.lp(width = WRAP_CONTENT, top = 6))

        // ── Сайт и синхронизация ─────────────────────────────────
        section("Сайт и синхронизация")
        note("На ${Prefs.server(this).removePrefix("https://")} видно и можно править контакты и заметки с компьютера. " +
             "Со связью помощник «Скажи» понимает любые фразы — через нейросеть.")
        val code = ui.input("Код с сайта").apply {
            setText(Prefs.code(this@SettingsActivity)); isSingleLine = true
        }
        box.addView(code, ui.lp(top = 4))
        // There are three cases: "Не связано" when not linked, "Связано" when linked but lastSync
        // is 0, and otherwise the sync time followed by syncNote.
        val status = ui.tv(
            if (Prefs.linked(this)) {
                if (Prefs.lastSync(this) > 0) "Последняя синхронизация: " + Ui.shortTime(Prefs.lastSync(this)) +
                    " · " + Prefs.syncNote(this) else "Связано"
            } else "Не связано", 13.5f, ui.sub)
        box.addView(ui.horizontal().apply {
            addView(ui.button("Связать и синхронизировать") {
                // The typed code is stored before the background ping and sync start. The callback
                // then puts either the error or the result into the status label.
                Prefs.setCode(this@SettingsActivity, code.text.toString())
                status.text = "Проверяю…"
                Net.bg({ Net.ping(this@SettingsActivity); Sync.run(this@SettingsActivity) }) { res, err ->
                    status.text = if (err != null) "Не получилось: $err"
                                  else "Готово · $res"
                }
            })
        }, ui.lp(top = 8))
        box.addView(status, ui.lp(top = 6))
        box.addView(ui.tv("Открыть сайт →", 15f, ui.accent).apply {
            setPadding(0, ui.dp(10), 0, 0)
            setOnClickListener {
                // Exceptions are swallowed, so when no app can open the link the tap does nothing
                // instead of crashing.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(Prefs.server(this@SettingsActivity) + "/app")))
                } catch (_: Exception) { }
            }
        })

        // ── AI-помощник «Скажи» ──────────────────────────────────
        section("Помощник «Скажи»")
        // The switch writes its pref straight away; nothing else on the screen depends on it, so
        // no re-render is needed.
        val speak = Switch(this).apply {
            text = "Отвечать голосом"; textSize = 15f; setTextColor(ui.text)
            isChecked = Prefs.speak(this@SettingsActivity)
            setOnCheckedChangeListener { _, v -> Prefs.setSpeak(this@SettingsActivity, v) }
        }
        box.addView(speak, ui.lp(top = 4))
        // Пауза подтверждения: как помощник даёт одуматься перед звонком/СМС
        val conf = Prefs.confirmSec(this)
        box.addView(ui.tv("Пауза перед звонком и СМС — успеть отменить", 15f), ui.lp(top = 8))
        val rowC = ui.horizontal()
        // The stored value is drawn as a filled button with an empty action, and the other three
        // as soft buttons that store their value and re-render so the highlight moves. For
        // example, with 3 stored, "3 с" is filled and tapping "сразу" stores 0. If the stored
        // value is not one of these four, no button is filled. Width 0 with weight 1 gives each
        // button a quarter of the row.
        for (s in listOf(0, 2, 3, 5)) {
            val b = if (s == conf) ui.button(if (s == 0) "сразу" else "$s с") {}
                    else ui.softButton(if (s == 0) "сразу" else "$s с") {
                        Prefs.setConfirmSec(this@SettingsActivity, s); render() }
            rowC.addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                setMargins(ui.dp(3), 0, ui.dp(3), 0) })
        }
        box.addView(rowC, ui.lp(top = 6))
        note("Совет: долгое нажатие на иконку Рингера → «Скажи» — помощник сразу с рабочего стола. " +
             "Кнопка гарнитуры (долгое нажатие) тоже его зовёт.")

        // ── Обновления ───────────────────────────────────────────
        section("Обновление")
        val newer = Prefs.newVersion(this)
        // The stored value is the minor number; anything above this build's code is newer, e.g. 8
        // shows "вышла 1.8".
        note("Сейчас версия 1.7" +
             (if (newer > BuildConfig.VERSION_CODE) " · вышла 1.$newer" else "") +
             if (Prefs.lastCheck(this) > 0) "\nПроверено: " +
                Ui.shortTime(Prefs.lastCheck(this)) else "")
        box.addView(ui.button(
            if (newer > BuildConfig.VERSION_CODE) "Обновить до 1.$newer"
            else "Проверить обновление") {
                startActivity(Intent(this, UpdateSheet::class.java))
            }, ui.lp(width = WRAP_CONTENT, top = 4))
        // Каждый свитч перерисовывает экран и сразу (пере)планирует фоновую проверку.
        fun toggle(text: String, on: Boolean, set: (Boolean) -> Unit) {
            val s = Switch(this).apply {
                this.text = text; textSize = 15f; setTextColor(ui.text); isChecked = on
                setOnCheckedChangeListener { _, v -> set(v); UpdateJob.schedule(this@SettingsActivity, true); render() }
            }
            box.addView(s, ui.lp(top = 10))
        }
        toggle("Проверять обновления сам", Prefs.autoCheck(this)) { Prefs.setAutoCheck(this, it) }
        // While autoCheck is off, the two dependent switches are hidden but their stored values
        // remain, so the note below still follows autoInstall.
        if (Prefs.autoCheck(this)) {
            toggle("Ставить обновления сам, без вопросов", Prefs.autoInstall(this)) { Prefs.setAutoInstall(this, it) }
            toggle("Скачивать только по Wi-Fi", Prefs.wifiOnly(this)) { Prefs.setWifiOnly(this, it) }
        }
        note(if (Prefs.autoInstall(this))
            "Новая версия скачается и встанет сама в фоне. В первый раз Android один раз спросит «Установить?»."
        else
            "Новая версия — покажу шторку «Вышла версия…» с кнопкой «Обновить».")

        // ── Последний крах (если был) ────────────────────────────
        val crash = Crash.last(this)
        if (crash != null) {
            section("Последняя ошибка")
            // Only the first 400 characters of the crash text are shown. "Скрыть" forgets the
            // crash and re-renders, which removes this section.
            note(crash.take(400))
            box.addView(ui.softButton("Скрыть") { Crash.forget(this); render() }, ui.lp(width = WRAP_CONTENT))
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // The request code and result are ignored; re-rendering alone picks up the current role
        // status.
        render()
    }
}
