package ru.zenbevia.ringer

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

/* Нижняя шторка «вышла новая версия».
 *
 * Шторка не закрывается касанием мимо, пока идёт обновление. */
class UpdateSheet : Activity() {

    private lateinit var ui: Ui
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var notes: TextView
    private lateinit var status: TextView
    private lateinit var bar: ProgressBar
    private lateinit var go: TextView
    private lateinit var later: TextView

    private var version: Net.Version? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ui = Ui(this)
        val root = FrameLayout(this)
        // While Updater.busy is set, a tap outside does not close the sheet.
        root.setOnClickListener { if (!Updater.busy) finish() }    // касание мимо — закрыть

        // Шторка прижата к низу экрана, скруглены только верхние углы.
        val sheet = ui.vertical(20).apply {
            background = GradientDrawable().apply {
                setColor(ui.bg)
                // There are eight values, an x/y pair per corner starting top-left and going
                // clockwise; the first four round only the two top corners.
                cornerRadii = FloatArray(8) { if (it < 4) ui.dp(26).toFloat() else 0f }
            }
            // The sheet consumes its own taps, so they never reach the root's close listener.
            isClickable = true                            // чтобы тап внутри не закрыл
        }

        val grip = View(this).apply { background = ui.round(ui.line, 3) }
        sheet.addView(grip, LinearLayout.LayoutParams(ui.dp(40), ui.dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = ui.dp(14)
        })

        title = ui.tv("Обновление Рингера", 22f, ui.text, true)
        info = ui.tv("Сейчас версия 1.7", 14f, ui.sub).also {
            it.setPadding(0, ui.dp(4), 0, 0)
        }
        // Список исправлений под версией; пока версии нет — плашка скрыта.
        notes = ui.tv("", 15f, ui.text).apply {
            setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
            background = ui.round(ui.bg2, 14)
            visibility = View.GONE
        }
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(ui.accent)
        }
        status = ui.tv("", 13.5f, ui.sub)

        sheet.addView(title)
        sheet.addView(info)
        sheet.addView(notes, ui.lp(top = 12))
        sheet.addView(bar, ui.lp(top = 12))
        sheet.addView(status, ui.lp(top = 4))

        // Согласие на автоматические обновления — прямо в шторке.
        val auto = Switch(this).apply {
            text = "Дальше обновляться самому, без вопросов"
            textSize = 14.5f
            setTextColor(ui.text)
            isChecked = Prefs.autoInstall(this@UpdateSheet)
            setOnCheckedChangeListener { _, on ->
                Prefs.setAutoInstall(this@UpdateSheet, on)
                // Auto-install also turns on auto-check, then the job is rescheduled with the new
                // settings.
                if (on) Prefs.setAutoCheck(this@UpdateSheet, true)
                UpdateJob.schedule(this@UpdateSheet, true)
            }
        }
        sheet.addView(auto, ui.lp(top = 10))

        // Кнопки в ряд: «Позже» откладывает на сутки, главная — проверить/обновить.
        val row = ui.horizontal()
        row.setPadding(0, ui.dp(14), 0, 0)
        later = ui.softButton("Позже") {
            // 24 * 3,600,000 ms = 86,400,000 ms, one day from now.
            Prefs.setUpdateLater(this, System.currentTimeMillis() + 24 * 3600_000L)
            finish()
        }
        go = ui.button("Проверить") { act() }
        row.addView(later, LinearLayout.LayoutParams(0, ui.dp(52), 1f).apply {
            rightMargin = ui.dp(8)
        })
        // With weights 1 and 1.4, the main button gets about 58% of the row width after the
        // margin.
        row.addView(go, LinearLayout.LayoutParams(0, ui.dp(52), 1.4f))
        sheet.addView(row)

        root.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Нижний отступ учитывает системную полосу навигации.
        root.setOnApplyWindowInsetsListener { _, ins ->
            sheet.setPadding(
                ui.dp(20),
                ui.dp(12),
                ui.dp(20),
                ui.dp(20) + ins.systemWindowInsetBottom
            )
            ins
        }
        setContentView(root)

        // 1) Новая версия уже известна — штору рисуем из сохранённого, без сети.
        val code = Prefs.newVersion(this)
        // Only a saved code above this build's own counts as newer; the name is rebuilt as
        // "1.<code>", so code 8 shows as "1.8".
        if (code > BuildConfig.VERSION_CODE)
            show(Net.Version(code, "1.$code", Prefs.newNotes(this),
                "${Prefs.server(this)}/ringer.apk"))
        // 2) И сразу освежаем с сервера.
        check()
    }

    override fun onResume() {
        super.onResume()
        // Если обновление уже идёт, заново привязываем прогресс и итог к этому экрану.
        Updater.foreground = true; Updater.resume(this, ::progress, ::done)
    }

    override fun onPause() { super.onPause(); Updater.foreground = false }

    private fun check() {
        // Only when nothing is drawn yet; a sheet drawn from saved data keeps its button enabled
        // during the refresh.
        if (version == null) { status.text = "Проверяю…"; go.isEnabled = false }
        Net.bg({ UpdateJob.check(this) }) { version, _ ->
            go.isEnabled = true
            // Сервер не ответил, а штору ещё не рисовали — говорим об этом прямо.
            if (version == null && this.version == null) {
                status.text = "Сервер обновлений недоступен. Проверьте интернет — или сервер ещё не подключён."
                go.text = "Проверить ещё раз"
                return@bg
            }
            // The server failed, but the sheet was already drawn from saved data, so only the
            // status line is cleared.
            if (version == null) { status.text = ""; return@bg }   // штору уже нарисовали из сохранённого
            if (version.code <= BuildConfig.VERSION_CODE) {
                // Новее нет — сообщаем, что версия последняя.
                title.text = "У вас последняя версия ✓"
                info.text = "Версия 1.7"
                status.text = ""
                notes.visibility = View.GONE
                go.text = "Готово"
                later.visibility = View.GONE
                // Clearing the version stops a later tap from starting an install.
                this.version = null
                return@bg
            }
            status.text = ""
            show(version)
        }
    }

    private fun show(v: Net.Version) {
        version = v
        title.text = "Вышла версия ${v.name}"
        info.text = "Сейчас у вас 1.7"
        notes.text = v.notes.ifBlank { "Исправления и улучшения." }
        notes.visibility = View.VISIBLE
        go.text = "Обновить"
        later.visibility = View.VISIBLE
    }

    private fun act() {
        val v = version
        // In the "latest version" state the version is null, so the button text is the only marker
        // that tells "Готово" apart from a new check.
        if (go.text == "Готово") { finish(); return }
        if (v == null) { check(); return }

        if (Prefs.wifiOnly(this) && UpdateJob.metered(this))
            { status.text = "Включено «только по Wi-Fi» — подключитесь к Wi-Fi или выключите это в настройках."; return }

        go.isEnabled = false; later.isEnabled = false
        bar.visibility = View.VISIBLE; bar.progress = 0; status.text = "Скачиваю…"
        // finish() не вызываем: пока качаем, шторка остаётся на экране.
        Updater.start(this, v.url, ::progress, ::done)
    }

    fun progress(p: Int) { bar.visibility = View.VISIBLE; bar.progress = p; status.text = "Скачиваю… $p%" }

    fun done(err: String?) {
        // The version is kept, so the retry button goes straight back to the download.
        if (err != null) { status.text = err; go.isEnabled = true; later.isEnabled = true; go.text = "Попробовать снова"; bar.visibility = View.GONE; return }
        bar.progress = 100; status.text = "Устанавливаю… Рингер перезапустится сам."
    }
}
