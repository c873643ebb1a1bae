/*
 * Builds the app's screens in code from a palette picked once by night mode. Every size passes
 * through dp(), so callers give sizes in dp. The drawable helpers feed the button, input and
 * avatar factories. ListAdapter reuses Row views and hands each row and item to a bind lambda,
 * which normally ends in Row.set. The companion formats timestamps, durations and playback clocks
 * with a Russian locale.
 */
package ru.zenbevia.ringer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Theme-aware colors, buttons, rows and other UI blocks built from code. */
class Ui(val c: Context) {
    /**
     * Read once at construction, so the palette follows the Context's configuration at that
     * moment; a later theme change needs a new Ui.
     */
    val night: Boolean = (c.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Each color below chooses its dark or light variant from night, except green and red, which
     * are the same in both modes.
     */
    val bg = if (night) 0xFF121018.toInt() else 0xFFFFFFFF.toInt()
    val bg2 = if (night) 0xFF1E1A2B.toInt() else 0xFFF6F5FB.toInt()
    val line = if (night) 0xFF2A2538.toInt() else 0xFFECEAF3.toInt()
    val text = if (night) 0xFFF2F0F7.toInt() else 0xFF1B1530.toInt()
    val sub = if (night) 0xFF9A93AE.toInt() else 0xFF6E6880.toInt()
    val accent = if (night) 0xFF8F75FF.toInt() else 0xFF6C4CF5.toInt()
    val accentSoft = if (night) 0xFF2C2450.toInt() else 0xFFEDE8FF.toInt()
    val green = 0xFF22A06B.toInt()
    val red = 0xFFE5484D.toInt()

    /**
     * Multiplies by density and truncates toward zero, e.g. 14 at density 2.625 gives 36.75, which
     * becomes 36 px.
     */
    fun dp(v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /**
     * stroke is a color, not a width: any nonzero value draws a 1 dp border in that color, and
     * radius is in dp.
     */
    fun round(color: Int, radius: Int, stroke: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke != 0) setStroke(dp(1), stroke)
        }
    }

    /**
     * The rounded shape is the content layer, so the fill and corners stay visible beneath the
     * touch feedback.
     */
    fun ripple(color: Int, radius: Int): RippleDrawable {
        return RippleDrawable(ColorStateList.valueOf(0x22000000), round(color, radius), null)
    }

    /**
     * size is in sp, as TextView's textSize setter uses. bold swaps to the medium font family
     * instead of applying a bold style.
     */
    fun tv(s: CharSequence, size: Float = 16f, color: Int = text, bold: Boolean = false) = TextView(c).apply {
        text = s; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    fun button(s: String, color: Int = accent, fg: Int = Color.WHITE, onClick: () -> Unit): Button {
        return Button(c).apply {
            text = s; isAllCaps = false; textSize = 15f; setTextColor(fg)
            background = ripple(color, 14)
            // Clearing the animator removes Button's default press animation, so the ripple
            // background is the only press feedback.
            stateListAnimator = null
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener { onClick() }
        }
    }

    /**
     * Reverses the colors of button(): a soft accent fill with accent-colored text.
     */
    fun softButton(s: String, onClick: () -> Unit) = button(s, accentSoft, accent, onClick)

    fun input(hint: String) = EditText(c).apply {
        this.hint = hint; textSize = 16f; setTextColor(this@Ui.text); setHintTextColor(sub)
        background = round(bg2, 14)
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }

    fun vertical(pad: Int = 0) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    fun horizontal() = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * All margins are in dp; top and left add to one side only, e.g. top = 8 with marginV = 4
     * gives a topMargin of dp(12) and a bottomMargin of dp(4).
     */
    fun lp(width: Int = LinearLayout.LayoutParams.MATCH_PARENT, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT, weight: Float = 0f, top: Int = 0,
           left: Int = 0, marginH: Int = 0, marginV: Int = 0) =
        LinearLayout.LayoutParams(width, height, weight).apply {
            topMargin = dp(top + marginV); bottomMargin = dp(marginV); leftMargin = dp(marginH + left); rightMargin = dp(marginH)
        }

    /** First-letter avatar with a color from the name hash. */
    fun avatar(name: String, size: Int = 44): TextView {
        // Clearing the sign bit keeps the hash non-negative, so h % 360 is a valid hue, e.g. a
        // hash of -1 becomes 2147483647, giving hue 127.
        val h = name.hashCode() and 0x7fffffff
        val color = Color.HSVToColor(floatArrayOf((h % 360).toFloat(),
            if (night) 0.45f else 0.35f, if (night) 0.55f else 0.95f))
        // Takes the first letter after trimming and uppercases it, so "  9 ivan" gives "I"; an
        // empty name or one with no letters shows "#".
        val letter = name.trim().firstOrNull { it.isLetter() }?.toString()?.uppercase() ?: "#"
        // Font size scales with the circle, e.g. the default 44 gives about 18.3 sp.
        return tv(letter, (size / 2.4f), if (night) Color.WHITE else 0xFF2B2440.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        }
    }

    /**
     * Item ids are positions, so they change when update() replaces the list. bind must set every
     * field, because a reused Row still holds the previous item's values.
     */
    class ListAdapter<T>(private val ui: Ui, var items: List<T>, private val bind: (Row, T) -> Unit) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(p: Int): T = items[p]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, v: View?, parent: ViewGroup?): View {
            // Reuses the recycled view only when it is a Row; any other view is ignored and a new
            // Row is built.
            val row = (v as? Row) ?: Row(ui)
            bind(row, items[p]); return row
        }
        /**
         * Keeps the given list reference rather than a copy, then tells the list view to redraw.
         */
        fun update(n: List<T>) { items = n; notifyDataSetChanged() }
    }

    /** List row: avatar, two lines of text, text on the right. */
    class Row(val ui: Ui) : LinearLayout(ui.c) {
        val title = ui.tv("", 16.5f, ui.text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val subtitle = ui.tv("", 13.5f, ui.sub).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val right = ui.tv("", 12.5f, ui.sub)
        /**
         * Starts as the "#" placeholder. set() copies text, background and text color into this
         * same view, because replacing the field would not change the child added in init.
         */
        var avatarView: TextView = ui.avatar("")

        init {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10))
            // With no content layer the row stays transparent until touched, and the opaque mask
            // lets the ripple fill the whole row.
            setBackground(RippleDrawable(ColorStateList.valueOf(0x22000000), null,
                ColorDrawable(Color.WHITE)))
            addView(avatarView)
            addView(ui.vertical(0).apply {
                setPadding(ui.dp(14), 0, ui.dp(8), 0)
                addView(title); addView(subtitle)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(right)
        }

        /**
         * Every call resets the subtitle color (default ui.sub) and the title color, so recycled
         * rows carry over no earlier state; unread shows the title in the accent color.
         */
        fun set(name: String, sub: CharSequence, rightText: String, subColor: Int = ui.sub, unread: Boolean = false) {
            val ava = ui.avatar(name)
            avatarView.text = ava.text; avatarView.background = ava.background; avatarView.setTextColor(ava.currentTextColor)
            title.text = name; subtitle.text = sub; subtitle.setTextColor(subColor); right.text = rightText
            title.setTextColor(if (unread) ui.accent else ui.text)
        }
    }

    companion object {
        private val ru = Locale("ru")

        /**
         * Returns an empty string when t is zero or negative. Otherwise the first match wins: time
         * of day for today, a fixed word for the day before, a weekday for less than six days ago,
         * then day and month within this year, else a short numeric date.
         */
        fun shortTime(t: Long): String {
            if (t <= 0) return ""
            val now = Calendar.getInstance(); val cal = Calendar.getInstance().apply { timeInMillis = t }
            return when {
                DateUtils.isToday(t) -> SimpleDateFormat("HH:mm", ru).format(t)
                DateUtils.isToday(t + DateUtils.DAY_IN_MILLIS) -> "вчера"
                now.timeInMillis - t < 6 * DateUtils.DAY_IN_MILLIS -> SimpleDateFormat("EE", ru).format(t)
                now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) -> SimpleDateFormat("d MMM", ru).format(t)
                else -> SimpleDateFormat("d.MM.yy", ru).format(t)
            }
        }

        /**
         * Shows seconds only under a minute. From one minute on it shows whole minutes, plus
         * leftover seconds only below ten minutes, e.g. 125 gives 2 minutes 5 seconds, but 605
         * gives just 10 minutes.
         */
        fun duration(sec: Long): String = when {
            sec < 60 -> "$sec с"
            else -> "${sec / 60} мин${if (sec % 60 > 0 && sec < 600) " ${sec % 60} с" else ""}"
        }

        /**
         * Integer division drops the milliseconds, and minutes are not wrapped into hours, e.g. 3
         * 725 000 ms shows as 62:05.
         */
        fun clock(ms: Long): String {
            val s = ms / 1000
            return "%d:%02d".format(s / 60, s % 60)
        }
    }
}
