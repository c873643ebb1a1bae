/*
 * The main screen builds its whole view tree in code: a header, a shared search field, a banner
 * asking to become the default app for calls and SMS, four stacked pages (recent calls, contacts
 * with folders, message threads, keypad), a bottom tab bar and a floating voice button. load()
 * fetches contacts, calls and threads in the background into the all* lists. filter() and
 * dialChanged() then derive what the three adapters and the keypad hints show from those lists and
 * the current query. onResume registers refresher with Calls and SmsReceiver so new calls or
 * messages trigger a reload, and onPause removes it again. Runtime permissions are requested
 * first, and the dialer and SMS role requests follow once, chained through request codes 10 and
 * 11.
 */
package ru.zenbevia.ringer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Главный экран: вкладки + единая строка поиска + кнопка «Скажи». */
class MainActivity : Activity() {

    /**
     * Set in onCreate before any view is built; every other lateinit view field below is also
     * assigned during onCreate, so no method that touches them may run earlier.
     */
    private lateinit var ui: Ui
    private lateinit var search: EditText
    private lateinit var banner: LinearLayout
    private lateinit var pages: List<View>
    private lateinit var tabs: List<TextView>
    /**
     * Index of the visible page, 0 to 3 in the order of pages; 3 is the keypad.
     */
    private var tab = 0
    private var sayButton: View? = null

    /**
     * Unfiltered data from the last successful load(); filter() and dialChanged() always work from
     * these lists and never fetch data themselves.
     */
    private var allContacts = listOf<Contact>()
    private var allCalls = listOf<CallItem>()
    private var allThreads = listOf<SmsThread>()

    /**
     * Each item pairs the newest call of a folded run with how many consecutive calls that row
     * stands for.
     */
    private lateinit var callsAd: Ui.ListAdapter<Pair<CallItem, Int>>
    private lateinit var contactsAd: Ui.ListAdapter<Contact>
    private lateinit var threadsAd: Ui.ListAdapter<SmsThread>

    /** Перезагрузить данные сейчас и ещё раз чуть позже. */
    private val refresher: () -> Unit = {
        load()
        window.decorView.postDelayed({ load() }, 1500)
    }

    /**
     * Order matters here: the page builders assign the adapters, chips, folderHint, dial and
     * dialHints, and show() needs pages, tabs, search, banner and sayButton, so show() and
     * handle() can only run at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        window.decorView.setBackgroundColor(ui.bg)

        val root = FrameLayout(this)
        // col fills root, and sayButton is added to root later so that it floats above the column
        // instead of taking space in it.
        val col = ui.vertical().also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

        // ---- шапка ----
        col.addView(ui.horizontal().apply {
            setPadding(ui.dp(20), ui.dp(14), ui.dp(8), ui.dp(4))
            addView(ui.tv("Рингер", 26f, ui.text, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ui.tv("⚙", 22f, ui.sub).apply {
                setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
                setOnClickListener { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
            })
        })

        // ---- единый поиск ----
        search = ui.input("Поиск: имя или номер").apply {
            setSingleLine(true)
            // Every edit reruns filter(), which refilters all three lists at once.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = filter()
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        }
        col.addView(search, ui.lp(top = 6, marginH = 16))

        // ---- плашка «Сделайте Рингер главным» ----
        banner = ui.vertical()
        col.addView(banner, ui.lp(marginH = 16))

        // ---- страницы ----
        val content = FrameLayout(this)
        // Zero height with weight 1 lets the pages take whatever height the header, search, banner
        // and tab bar leave free.
        col.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The order must match the tab labels, because show(i) uses the same index for both, and
        // index 3 is treated as the keypad in show() and handle().
        pages = listOf(recentPage(), contactsPage(), messagesPage(), keypadPage())
        pages.forEach { content.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

        // ---- нижняя панель вкладок ----
        val bar = ui.horizontal().apply {
            setBackgroundColor(ui.bg2)
            setPadding(0, ui.dp(4), 0, ui.dp(4))
        }
        // The index of each label becomes the page index passed to show().
        tabs = listOf("🕘\nНедавние", "👤\nКонтакты", "💬\nСообщения", "⌨\nНабор").mapIndexed { i, label ->
            ui.tv(label, 12.5f, ui.sub).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(6), 0, ui.dp(6))
                setOnClickListener { show(i) }
                bar.addView(this, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
        }
        col.addView(bar)

        // ---- кнопка Скажи ----
        sayButton = ui.tv("🎙  Скажи", 17f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = ui.ripple(ui.accent, 30)
            elevation = ui.dp(6).toFloat()
            setPadding(ui.dp(22), ui.dp(14), ui.dp(24), ui.dp(14))
            setOnClickListener { startActivity(Intent(this@MainActivity, AssistantActivity::class.java)) }
        }
        // The 84dp bottom margin lifts the button above the tab bar.
        root.addView(sayButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
            rightMargin = ui.dp(18); bottomMargin = ui.dp(84)
        })

        // не заезжать под статус-бар и жестовую полоску
        root.setOnApplyWindowInsetsListener { v, ins ->
            v.setPadding(0, ins.systemWindowInsetTop, 0, ins.systemWindowInsetBottom)
            // The insets are returned unconsumed, so children still receive them after root has
            // applied them as padding.
            ins
        }
        setContentView(root)
        // Reopens the tab saved by the last show() call.
        show(Prefs.tab(this))
        // Runs after show() so that a dial intent can override the restored tab.
        handle(intent)
        askPermissions()
        UpdateJob.schedule(this)
    }

    /**
     * A new intent delivered to the running screen goes through the same dial handling as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    private fun handle(intent: Intent?) {
        // Only a tel: URI yields a number; for example "tel:123" gives "123", and any other scheme
        // or a missing URI gives null.
        val dialNumber = intent?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart
        // ACTION_DIAL или ссылка tel: — открыть «Набор» и подставить номер
        if (intent?.action == Intent.ACTION_DIAL || dialNumber != null) {
            show(3)
            // A plain ACTION_DIAL without a number only switches to the keypad and keeps what is
            // already typed; a number replaces the typed text and refreshes the hints.
            if (dialNumber != null) { dial.setText(dialNumber); dialChanged() }
        }
    }

    /**
     * Built in contactsPage() and rewritten by every filter() call.
     */
    private lateinit var folderHint: TextView

    override fun onResume() {
        super.onResume()
        // refresher reloads now and again 1.5 s later; it is registered only while the screen is
        // resumed.
        Calls.listen(refresher)
        SmsReceiver.listeners.add(refresher)
        // Reloading and rebuilding the banner on every resume picks up permissions or roles
        // changed elsewhere in the meantime.
        load()
        updateBanner()
        // раз в полчаса — синхронизировать, если уже связаны
        if (Prefs.linked(this) && System.currentTimeMillis() - Prefs.lastSync(this) > 30 * 60_000) {
            // 30 * 60_000 is 1,800,000 ms, or 30 minutes. The callback ignores the sync result and
            // reloads either way.
            Net.bg({ Sync.run(this) }, { _, _ -> load() })
        }
        updateCheck()
    }

    /** Проверка обновлений при открытии: в сеть — не чаще раза в 3 часа. */
    private fun updateCheck() {
        // With auto-check off, neither the network check nor the update offer happens.
        if (!Prefs.autoCheck(this)) return
        // 3 * 60 * 60_000 is 10,800,000 ms, or 3 hours. Within that window only the version
        // already stored in Prefs is offered, without a network call.
        if (System.currentTimeMillis() - Prefs.lastCheck(this) >= 3 * 60 * 60_000) {
            Net.bg({ UpdateJob.check(this) }, { _, _ -> offerUpdate(this) })
        } else offerUpdate(this)
    }

    /** Если есть что поставить и срок «напомнить позже» прошёл — предложить обновление. */
    private fun offerUpdate(activity: MainActivity) {
        // An offer needs four things at once: a stored version newer than the running build, a
        // passed "remind later" time, no update already in progress, and a screen that is not
        // finishing.
        if (Prefs.newVersion(activity) > BuildConfig.VERSION_CODE &&
            System.currentTimeMillis() > Prefs.updateLater(activity) &&
            !Updater.busy && !activity.isFinishing)
            startActivity(Intent(activity, UpdateSheet::class.java))
    }

    /**
     * Unregisters the same lambda instance that onResume registered, so the listeners cannot pile
     * up across resumes.
     */
    override fun onPause() { super.onPause(); Calls.unlisten(refresher); SmsReceiver.listeners.remove(refresher) }

    // ===================== вкладки =====================

    private fun show(i: Int) {
        // Saved so that the next onCreate reopens the same tab.
        tab = i; Prefs.setTab(this, i)
        pages.forEachIndexed { j, v -> v.visibility = if (j == i) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { j, t -> t.setTextColor(if (j == i) ui.accent else ui.sub); t.typeface = if (j == i) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        // The keypad has its own number line, so the search field, the banner and the floating
        // button are all hidden there.
        val inDial = i == 3
        search.visibility = if (inDial) View.GONE else View.VISIBLE           // в наборе своя строка
        banner.visibility = if (inDial) View.GONE else View.VISIBLE
        sayButton?.visibility = if (inDial) View.GONE else View.VISIBLE
    }

    // ===================== данные =====================

    private fun load() {
        // All three queries run together in the background; a null result leaves the previous
        // lists and the screen as they were.
        Net.bg({ Triple(Data.contacts(this, true), Data.calls(this), Data.threads(this)) }) { r, _ ->
            val (c, cl, th) = r ?: return@bg
            allContacts = c; allCalls = cl; allThreads = th
            // Both the lists and the keypad hints are rebuilt from the new data with the current
            // query and dial text.
            filter(); dialChanged()
        }
    }

    /** Поиск по имени или цифрам номера (от трёх цифр). */
    fun filter() {
        // The query is normalised the same way names are in hit(): "Ёлка " becomes "елка".
        val query = search.text.toString().trim().lowercase().replace('ё', 'е')
        // Only the digits count for number matching; for example "ann 912" gives "912".
        val digits = query.filter { it.isDigit() }

        // недавние: пустой поиск — всё; иначе имя/номер
        // подряд идущие звонки с того же номера с тем же исходом — одной строкой
        val folded = ArrayList<Pair<CallItem, Int>>()
        // A call with no stored name is matched by the name Data.nameOf finds for its number.
        allCalls.filter {
            hit(query, digits, it.name ?: Data.nameOf(this, it.number), listOf(it.number))
        }.forEach {
            val last = folded.lastOrNull()
            // A run continues only when the number (compared through numKey), the missed flag and
            // the today/not-today split all match the previous row. For example, three missed
            // calls in a row from one number today become one row with count 3, while an answered
            // call in between starts a new row. The order of allCalls is kept as it is.
            val sameRun = last != null &&
                numKey(last.first.number) == numKey(it.number) &&
                last.first.missed == it.missed &&
                DateUtils.isToday(last.first.date) == DateUtils.isToday(it.date)
            // last is non-null whenever sameRun is true; the row keeps its first call and only its
            // count grows.
            if (sameRun) folded[folded.size - 1] = last!!.copy(second = last.second + 1)
            else folded.add(it to 1)
        }
        callsAd.update(folded)

        // контакты: поиск и выбранная папка
        val folders = Folders.names(this)
        // A selected folder that is no longer among the folder names falls back to showing all
        // contacts.
        if (folders.none { it == folder }) folder = null
        val picked = allContacts.filter { c ->
            hit(query, digits, c.name, c.numbers) &&
                (folder == null || Folders.of(this, c.main) == folder)
        }.sortedWith(StarredFirstComparator())
        contactsAd.update(picked)
        // The chips are rebuilt on every filter() call, so their per-folder counts follow the
        // latest data.
        renderChips(folders)
        // The first hint shows when there are no folders at all, the second when the selected
        // folder has no match; otherwise the text is empty and the hint is hidden below.
        folderHint.text = when {
            folders.isEmpty() -> "Разложите людей по папкам: удержите контакт → «Новая папка»."
            folder != null && picked.isEmpty() -> "Папка пустая. Удержите любой контакт, чтобы положить его сюда."
            else -> ""
        }
        folderHint.visibility = if (folderHint.text.isEmpty()) View.GONE else View.VISIBLE

        // Threads also match on the message snippet, but only for queries longer than two
        // characters.
        threadsAd.update(allThreads.filter {
            hit(query, digits, Data.nameOf(this, it.address), listOf(it.address)) ||
                (query.length > 2 && it.snippet.lowercase().replace('ё', 'е').contains(query))
        })
    }

    /**
     * An empty query matches everything. Otherwise the name must contain the query, or, with at
     * least three query digits, some number's digits must contain them. For example, "912" matches
     * "+7 (912) 555", whose digits are "7912555"; "91" can match by name only.
     */
    private fun hit(query: String, digits: String, name: String, numbers: List<String>) =
        query.isEmpty() || name.lowercase().replace('ё', 'е').contains(query) ||
            (digits.length >= 3 && numbers.any {
                it.filter(Char::isDigit).contains(digits) })

    // ===================== страницы =====================

    private fun list(): ListView = ListView(this).apply {
        divider = null; setSelector(ColorDrawable(Color.TRANSPARENT))
        // The 90dp bottom padding with clipToPadding off lets the last rows scroll clear of the
        // floating button.
        setPadding(0, ui.dp(6), 0, ui.dp(90)); clipToPadding = false
    }

    /**
     * The empty view is attached to the list's parent, so this must be called after the list is
     * added; with no parent the view is never attached.
     */
    private fun empty(lv: ListView, text: String) {
        lv.emptyView = ui.tv(text, 15f, ui.sub).apply {
            gravity = Gravity.CENTER; setPadding(ui.dp(30), ui.dp(60), ui.dp(30), 0)
        }.also { (lv.parent as? ViewGroup)?.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
    }

    private fun recentPage(): View {
        val box = FrameLayout(this)
        val lv = list()
        callsAd = Ui.ListAdapter(ui, emptyList<Pair<CallItem, Int>>()) { r, entry ->
            val c = entry.first
            // A blank stored name is treated like a missing one.
            val name = c.name?.takeIf { it.isNotBlank() } ?: Data.nameOf(this, c.number)
            var sub = if (c.missed) "✕ пропущенный" else if (c.incoming) "↙ входящий" + (if (c.duration > 0) " · ${Ui.duration(c.duration)}" else "") else "↗ исходящий" + (if (c.duration > 0) " · ${Ui.duration(c.duration)}" else "")
            val note = Notes.last(this, c.number)
            if (note != null) sub += "  📝 ${note.text}"
            // A folded run shows its count, for example "Name (3)".
            val shown = if (entry.second > 1) "$name (${entry.second})" else name
            r.set(shown, sub, Ui.shortTime(c.date), if (c.missed) ui.red else ui.sub)
        }
        lv.adapter = callsAd
        // This list has no header, so the position indexes callsAd.items directly.
        lv.setOnItemClickListener { _, _, i, _ -> Phone.call(this, callsAd.items[i].first.number) }
        // Returning true keeps the long press from also firing the click.
        lv.setOnItemLongClickListener { _, _, i, _ -> openContact(callsAd.items[i].first.number); true }
        box.addView(lv)
        empty(lv, "Звонков пока нет.\nНажмите «Скажи» и попросите: «позвони маме».")
        return box
    }

    private fun contactsPage(): View {
        val box = FrameLayout(this)
        val lv = list()
        // первая строка списка — панель папок
        val bar = ui.vertical().apply {
            setPadding(0, ui.dp(4), 0, ui.dp(4))
        }
        bar.addView(ui.softButton("+ Новый контакт") {
            // Any failure to start the insert screen, such as no app handling it, is swallowed.
            try { startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)) }
            catch (_: Exception) {}
        }, ui.lp(width = WRAP_CONTENT, marginH = 16))
        // Filled by renderChips() on every filter() call.
        chips = ui.horizontal().apply { setPadding(ui.dp(12), 0, ui.dp(12), 0) }
        bar.addView(HorizontalScrollView(this).apply {
            addView(chips); isHorizontalScrollBarEnabled = false
        }, ui.lp(top = 8))
        folderHint = ui.tv("", 13.5f, ui.sub).apply {
            setPadding(ui.dp(16), ui.dp(6), ui.dp(16), 0)
        }
        bar.addView(folderHint)
        // The header is not selectable and takes position 0, which shifts every item position by
        // one.
        lv.addHeaderView(bar, null, false)

        contactsAd = Ui.ListAdapter(ui, emptyList<Contact>()) { r, c ->
            val note = Notes.last(this, c.main)?.text
            // The folder tag is shown only in the "All" view, because inside a folder it would be
            // the same on every row.
            val folderTag = if (folder == null) Folders.of(this, c.main)
                ?.let { "📁 $it · " } ?: "" else ""
            r.set(c.name, folderTag + (if (note != null) "📝 $note" else prettyNumber(c.main)),
                if (c.starred) "★" else "")
        }
        lv.adapter = contactsAd
        // getOrNull(i - 1) maps the header position to -1, which yields null and does nothing.
        lv.setOnItemClickListener { _, _, i, _ ->
            contactsAd.items.getOrNull(i - 1)?.let { openContact(it.main, it.id) }
        }
        lv.setOnItemLongClickListener { _, _, i, _ ->
            contactsAd.items.getOrNull(i - 1)?.let { pickFolder(this, ui, it.main, it.name, ContactsFilterCallback(this)) }
            true
        }
        box.addView(lv)
        empty(lv, "Контактов нет или нет разрешения.")
        return box
    }

    private lateinit var chips: LinearLayout

    // ===================== папки контактов =====================

    private fun renderChips(names: List<String>) {
        // Clearing first keeps repeated filter() calls from stacking duplicate chips.
        chips.removeAllViews()

        // The active chip uses a filled button and the others a soft one.
        fun chip(label: String, active: Boolean, click: () -> Unit) =
            (if (active) ui.button(label) { click() }
             else ui.softButton(label) { click() }).also {
                chips.addView(it, ui.lp(width = WRAP_CONTENT, marginH = 4))
            }

        chip("Все", folder == null) { folder = null; filter() }
        // Each folder chip counts the contacts whose main number belongs to that folder, across
        // all contacts rather than the filtered ones.
        names.forEach { n ->
            chip("📁 $n · ${allContacts.count { Folders.of(this, it.main) == n }}",
                folder == n) { folder = n; filter() }
                .setOnLongClickListener { folderMenu(n); true }
        }
        chip("+ Папка", false) {
            askFolderName(this, ui, "Новая папка", "", AddFolderCallback(this))
        }
    }

    /**
     * null means no folder filter, and every contact is shown.
     */
    var folder: String? = null
    private lateinit var dial: TextView

    /** Долгий тап по папке: переименовать или удалить (люди остаются). */
    private fun folderMenu(n: String) {
        // Item 0 renames the folder; item 1 deletes it through Folders.rename with a null new
        // name.
        AlertDialog.Builder(this).setTitle(n)
            .setItems(arrayOf("Переименовать", "Удалить папку (люди останутся)")) { _, w ->
                if (w == 0) askFolderName(this, ui, "Переименовать", n, RenameFolderCallback(this, n))
                else {
                    Folders.rename(this, n, null)
                    // filter() is a separate statement, so it runs whether or not the deleted
                    // folder was the selected one.
                    if (folder == n) folder = null; filter()
                }
            }.show()
    }

    // ===================== сообщения =====================

    private fun messagesPage(): View {
        val box = FrameLayout(this)
        val lv = list()
        lv.addHeaderView(ui.horizontal().apply {
            setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4))
            addView(ui.softButton("✎ Новое сообщение") {
                startActivity(Intent(this@MainActivity, ConversationActivity::class.java))
            })
        }, null, false)
        threadsAd = Ui.ListAdapter(ui, emptyList<SmsThread>()) { r, t ->
            val who = Data.nameOf(this, t.address)
            // An unread thread gets a "•N" marker after the name and the unread row style.
            r.set(who + if (t.unread > 0) "  •${t.unread}" else "",
                (if (t.mine) "Вы: " else "") + t.snippet, Ui.shortTime(t.date),
                unread = t.unread > 0)
        }
        lv.adapter = threadsAd
        // As with contacts, the header shifts item positions by one.
        lv.setOnItemClickListener { _, _, i, _ ->
            threadsAd.items.getOrNull(i - 1)?.let {
                startActivity(Intent(this, ConversationActivity::class.java)
                    .putExtra("thread", it.threadId).putExtra("address", it.address))
            }
        }
        box.addView(lv)
        empty(lv, "Сообщений пока нет.")
        return box
    }

    // ===================== набор =====================

    private fun keypadPage(): View {
        val col = ui.vertical().apply { setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12)) }

        // подсказки занимают весь зазор над строкой номера
        dialHints = ui.vertical().apply { gravity = Gravity.BOTTOM }
        // Zero height with weight 1 gives the hints all the space above the number row, and bottom
        // gravity keeps them next to it.
        col.addView(dialHints, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // строка номера
        val dialRow = ui.horizontal().apply { setPadding(0, ui.dp(4), 0, ui.dp(8)) }
        // This 56dp spacer matches the backspace key's width, so the number stays centred.
        dialRow.addView(View(this), LinearLayout.LayoutParams(ui.dp(56), 1))   // уравновешивает backspace
        dial = ui.tv("", 32f, ui.text).apply {
            // Truncating at the start keeps the most recently typed digits visible.
            gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.START
        }
        dialRow.addView(dial, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        dialRow.addView(ui.tv("⌫", 26f, ui.sub).apply {
            gravity = Gravity.CENTER
            background = ui.ripple(Color.TRANSPARENT, 28)
            contentDescription = "Стереть"
            setOnClickListener {
                // A tap removes the last character; a long press clears the whole number.
                if (dial.text.isNotEmpty()) { dial.text = dial.text.dropLast(1); dialChanged() }
            }
            setOnLongClickListener { dial.text = ""; dialChanged(); true }
        }, LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)))
        col.addView(dialRow)

        // сами цифры
        val digits = listOf("1" to " ", "2" to "абвг", "3" to "деёжз",
            "4" to "ийкл", "5" to "мноп", "6" to "рсту",
            "7" to "фхцч", "8" to "шщъы", "9" to "ьэюя", "*" to "", "0" to "+", "#" to "")
        // chunked(3) gives four rows: 1–3, 4–6, 7–9 and * 0 #.
        for (row in digits.chunked(3)) {
            val r = ui.horizontal()
            row.forEach { (main, letters) ->
                val k = ui.vertical().apply {
                    gravity = Gravity.CENTER
                    background = ui.ripple(ui.bg2, 36)
                    addView(ui.tv(main, 28f, ui.text).apply { gravity = Gravity.CENTER })
                    // The "1" key's letters are a single space, so like "*" and "#" it gets no
                    // letter line.
                    if (letters.isNotBlank()) addView(ui.tv(letters, 10.5f, ui.sub).apply { gravity = Gravity.CENTER })
                    setOnClickListener { dial.append(main); dialChanged() }
                    // A long press on 0 appends "+" instead of "0"; returning true keeps the click
                    // from firing as well.
                    if (main == "0") setOnLongClickListener { dial.append("+"); dialChanged(); true }
                }
                r.addView(k, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                    setMargins(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4))
                })
            }
            // Each key row gets weight 0.62 against the hints' weight 1, with a 52dp minimum
            // height.
            col.addView(r, LinearLayout.LayoutParams(MATCH_PARENT, 0, 0.62f).apply { height = 0 })
            r.minimumHeight = ui.dp(52)
        }
        col.addView(ui.button("📞  Позвонить", ui.green) { Phone.call(this, dial.text.toString()) }.apply {
            textSize = 18f; minHeight = ui.dp(56)
        }, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(58)).apply {
            topMargin = ui.dp(10); leftMargin = ui.dp(24); rightMargin = ui.dp(24)
        })
        return col
    }

    private lateinit var dialHints: LinearLayout

    /** Подсказки при наборе: до двух контактов по цифрам номера или по имени (Т9). */
    private fun dialChanged() {
        // Old hints are cleared first, so fewer than two digits leaves the area empty.
        dialHints.removeAllViews()
        val q = dial.text.toString().filter { it.isDigit() }
        if (q.length < 2) return
        // совпадение по номеру или по имени (Т9)
        val byContact = allContacts.filter { c ->
            c.numbers.any { n -> n.filter { it.isDigit() }.contains(q) } || T9.matches(c.name, q)
        }
        // At most the first two matches are shown, and tapping one calls its main number.
        byContact.take(2).forEach { c ->
            val row = Ui.Row(ui).apply {
                set(c.name, prettyNumber(c.main), "")
                setOnClickListener { Phone.call(this@MainActivity, c.main) }
            }
            dialHints.addView(row)
        }
    }

    // ===================== общее =====================

    private fun openContact(number: String, id: Long = 0) =
        startActivity(Intent(this, ContactActivity::class.java)
            .putExtra("number", number).putExtra("id", id))

    private fun askPermissions() {
        // These are requested together in a single dialog with request code 1.
        val need = listOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        val missing = need.filter { !Data.has(this, it) }
        // Roles are asked for only once every listed permission is granted and they have never
        // been asked before.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        else if (!Prefs.rolesAsked(this)) { Prefs.setRolesAsked(this); askRoles() }
    }

    /**
     * Any answer to request code 1, even a refusal, triggers the one-time role request.
     */
    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, r: IntArray) {
        load(); updateBanner()
        // спросить про роль ТОЛЬКО после ответов — и только один раз за жизнь приложения
        if (code == 1 && !Prefs.rolesAsked(this)) { Prefs.setRolesAsked(this); askRoles() }
    }

    /** Сначала роль звонилки, затем (в onActivityResult) — роль SMS. */
    private fun askRoles() {
        // When a dialer role intent exists, it is launched and the SMS role waits for
        // onActivityResult; otherwise the SMS role is asked for directly with code 11.
        @Suppress("DEPRECATION")
        Phone.roleIntent(this, android.app.role.RoleManager.ROLE_DIALER)
            ?.let { startActivityForResult(it, 10); return }
        @Suppress("DEPRECATION")
        Phone.roleIntent(this, android.app.role.RoleManager.ROLE_SMS)
            ?.let { startActivityForResult(it, 11) }
    }

    /**
     * Code 10 returns early after launching the SMS request, so the banner and the data refresh
     * after code 11 instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        // после запроса роли звонилки — запросить роль SMS
        if (code == 10) {
            @Suppress("DEPRECATION")
            Phone.roleIntent(this, android.app.role.RoleManager.ROLE_SMS)
                ?.let { startActivityForResult(it, 11); return }
        }
        updateBanner(); load()
    }

    /**
     * The banner stays empty when the app already holds both roles.
     */
    private fun updateBanner() {
        banner.removeAllViews()
        val dialer = Phone.isDefaultDialer(this)
        val sms = Data.isDefaultSms(this)
        if (dialer && sms) return
        val box = ui.vertical(14).apply {
            background = ui.round(ui.accentSoft, 16)
        }
        // The wording names whichever of the two roles is still missing.
        val what = when {
            !dialer && !sms -> "звонков и СМС"
            !dialer -> "звонков"
            else -> "СМС"
        }
        box.addView(ui.tv("Сделайте Рингер главным для $what", 15.5f, ui.text, true))
        box.addView(ui.tv(
            "Тогда входящие, заметки к звонкам и голосовой помощник заработают в полную силу.",
            13.5f, ui.sub))
        box.addView(ui.button("Сделать главным") { askRoles() },
            ui.lp(width = WRAP_CONTENT, top = 10))
        // The extra instructions and the settings button appear only after the roles have been
        // asked for once.
        if (Prefs.rolesAsked(this)) {
            box.addView(ui.tv("Телефон отклонил запрос? Выключите «Автоблокировщик» " +
                "(Настройки → Безопасность и конфиденциальность), затем в настройках Рингера " +
                "нажмите ⋮ → «Разрешить ограниченные настройки» и снова «Сделать главным».",
                13f, ui.sub), ui.lp(top = 10))
            box.addView(ui.softButton("Открыть настройки Рингера") {
                // The "package:" URI opens this app's own details page in system settings.
                startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            }, ui.lp(width = WRAP_CONTENT, top = 6))
        }
        banner.addView(box, ui.lp(top = 10))
    }
}
