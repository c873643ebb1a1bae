/*
 * Builds the error screen in code. The report text comes from the "text" extra, then from the file
 * Crash.last reads, then from a fixed fallback. That one string feeds the scrollable monospace
 * body and both the share and copy actions. The vertical root holds a title, a hint, the trace, a
 * row of two buttons and a close button, in that order.
 */
package ru.zenbevia.ringer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Экран ошибки: показывает текст ошибки со стеком,
 * даёт отправить его (через выбор приложения) или скопировать.
 */
class CrashActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The saved file covers a launch without the extra. Crash.install writes that file before
        // it starts this screen, so both sources hold the same report.
        val text = intent.getStringExtra("text") ?: Crash.last(this) ?: "Нет текста ошибки."

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(20), dp(28), dp(20), dp(16))
        }
        root.addView(TextView(this).apply {
            this.text = "Рингер остановился"; textSize = 22f; setTextColor(0xFF1B1530.toInt())
            typeface = Typeface.DEFAULT_BOLD
        })
        root.addView(TextView(this).apply {
            this.text = "Покажите это сообщение разработчику — кнопка «Поделиться» ниже " +
                    "отправит текст ошибки."
            textSize = 14f; setTextColor(0xFF6E6880.toInt()); setPadding(0, dp(6), 0, dp(12))
        })

        val body = TextView(this).apply {
            this.text = text; textSize = 12f; setTextColor(0xFF1B1530.toInt())
            typeface = Typeface.MONOSPACE
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setBackgroundColor(0xFFF2F0F7.toInt())
            movementMethod = ScrollingMovementMethod()
            // Selectable text lets the user copy part of the trace, while the copy button takes
            // all of it.
            setTextIsSelectable(true)
        }
        // Height 0 with weight 1 lets the trace take the leftover space, which keeps the buttons
        // below it on screen.
        root.addView(ScrollView(this).apply { addView(body) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Wrapping ACTION_SEND in a chooser makes the user pick the target app on each share.
        val share = { startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
            }, "Отправить ошибку")) }
        val copy = {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Ошибка Рингер", text))
            Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
        }

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0)
            // Width 0 with weight 1 on both buttons splits the row evenly, and the second button's
            // left margin leaves a dp(10) gap.
            addView(bigButton("Поделиться", share), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(bigButton("Скопировать", copy),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
        })
        // finishAffinity closes this screen along with the activities below it that share its
        // affinity, not just this one.
        root.addView(bigButton("Закрыть", { finishAffinity() }),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        setContentView(root)
    }

    /**
     * The label keeps its case, and each tap runs the given lambda.
     */
    private fun bigButton(s: String, onClick: () -> Unit) = Button(this).apply {
        text = s; isAllCaps = false; textSize = 15f
        gravity = Gravity.CENTER; setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels and truncates the result. At a density of 2.75, dp(6) is 16.5, which
     * becomes 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
