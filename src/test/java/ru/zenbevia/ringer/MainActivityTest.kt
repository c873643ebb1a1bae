/*
 * Robolectric tests for MainActivity's tabs: recent calls, contacts with folders, message threads
 * and the keypad. They also cover the permission request and the default-role banner. Each test
 * installs Host with three contacts, one of them starred, then starts the activity from an intent
 * and reads what it shows. The local all stops at ListViews, so screen text comes from texts and
 * find, while list rows are built through the unwrapped adapter. Lists fill asynchronously, so
 * loaded and until poll before asserting.
 */
package ru.zenbevia.ringer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.CallLog.Calls.INCOMING_TYPE
import android.provider.CallLog.Calls.MISSED_TYPE
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTelephony.ShadowSms
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * Today at 12 with the current minutes kept; calls a few minutes earlier stay on today, and
     * one a day earlier falls on yesterday.
     */
    private val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
    private val mama = "+79161234567"
    private val petya = "89035556677"

    @Before fun setUp() {
        // the framework (DateUtils.isToday) reads Robolectric's clock: align it with the wall clock
        Host.install(); SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Host.contact(1, "Мама", mama); Host.contact(2, "Петя Иванов", petya, starred = true)
        Host.contact(3, "Аня", "+7 921 000-11-22")
    }

    private fun start(i: Intent = launch) = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    /**
     * Retries every 5 ms for up to five seconds, running idleMain between tries, then asserts once
     * more so a timeout fails the test.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(5); idleMain() }
        assertTrue(ok())
    }
    /**
     * Unlike View.all, this stops at a ListView and leaves its children out.
     */
    private fun all(v: View): List<View> = listOf(v) +
        if (v is ViewGroup && v !is ListView) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf()
    private val Activity.d get() = window.decorView
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun find(v: View, t: String) = all(v).first { it is TextView && it.text.toString() == t }
    private fun search(a: Activity) = all(a.d).filterIsInstance<EditText>()[0]
    private fun list(a: Activity, i: Int) = all(a.d).filterIsInstance<ListView>()[i]
    /**
     * A list with a header is wrapped in HeaderViewListAdapter, so positions in ad exclude the
     * header while item clicks on the ListView count it.
     */
    private fun ad(lv: ListView) = ((lv.adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: lv.adapter) as Ui.ListAdapter<*>
    /**
     * Builds every row fresh with no view to reuse, including rows that would be off screen.
     */
    private fun rows(lv: ListView) = ad(lv).let { d -> (0 until d.count).map { d.getView(it, null, lv) as Ui.Row } }
    private fun titles(lv: ListView) = rows(lv).map { it.title.text.toString() }
    private fun loaded(a: Activity, i: Int) = list(a, i).also { lv -> until { ad(lv).count > 0 } }
    /**
     * A keypad key is the parent of its label.
     */
    private fun key(a: Activity, k: String) = find(a.d, k).parent as View
    /**
     * Collects the titles of rows that sit outside any ListView, such as the keypad's matches.
     */
    private fun hints(a: Activity) = all(a.d).filterIsInstance<Ui.Row>().map { it.title.text.toString() }
    /**
     * schemeSpecificPart drops the tel scheme, leaving the dialled number.
     */
    private fun lastCall() = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart
    /**
     * Types the name into the latest dialog's first field and confirms it.
     */
    private fun nameDialog(n: String) = ShadowAlertDialog.getLatestAlertDialog().run {
        all(window!!.decorView).filterIsInstance<EditText>()[0].setText(n); getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
    }

    @Test fun launcherIntentBringsUpMainScreen() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // With READ_SMS denied, the screen is expected to ask for that permission alone, under
        // request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        val a = start()
        val t = texts(a.d)
        for (w in listOf("🕘\nНедавние", "👤\nКонтакты", "💬\nСообщения", "⌨\nНабор", "🎙  Скажи", "Сделать главным"))
            assertTrue(w, w in t)
        assertEquals("Поиск: имя или номер", search(a).hint)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_SMS), asked.requestedPermissions)
        find(a.d, "🎙  Скажи").performClick()
        assertEquals(AssistantActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The chosen tab is remembered: a second activity opens on the third list, with the other
        // two hidden.
        find(a.d, "💬\nСообщения").performClick()
        val b = start()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { (list(b, it).parent as View).visibility })
    }

    @Test fun bannerAsksDialerThenSmsRoleAndFollowsHeldRoles() {
        val rm = shadowOf(app.getSystemService(RoleManager::class.java))
        rm.addAvailableRole(RoleManager.ROLE_DIALER); rm.addAvailableRole(RoleManager.ROLE_SMS)
        // Both roles are available and none is held, so the banner names both and the dialer role
        // is asked for first, under code 10.
        val a = start(); val sa = shadowOf(a)
        assertTrue("Сделайте Рингер главным для звонков и СМС" in texts(a.d))
        val dialer = sa.nextStartedActivityForResult
        assertEquals(10, dialer.requestCode)
        assertEquals(RoleManager.ROLE_DIALER, dialer.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        rm.addHeldRole(RoleManager.ROLE_DIALER)
        // Once the dialer role is held, the SMS role follows under code 11. Cancelling it leaves a
        // banner naming only SMS, and the button asks again.
        sa.receiveResult(dialer.intent, Activity.RESULT_OK, null)
        val sms = sa.nextStartedActivityForResult
        assertEquals(11, sms.requestCode)
        assertEquals(RoleManager.ROLE_SMS, sms.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        sa.receiveResult(sms.intent, Activity.RESULT_CANCELED, null)
        assertTrue("Сделайте Рингер главным для СМС" in texts(a.d))
        find(a.d, "Сделать главным").performClick()
        val again = sa.nextStartedActivityForResult
        assertEquals(11, again.requestCode)
        ShadowSms.setDefaultSmsPackage(app.packageName); rm.addHeldRole(RoleManager.ROLE_SMS)
        sa.receiveResult(again.intent, Activity.RESULT_OK, null)
        // With both roles held, no banner text remains.
        assertFalse(texts(a.d).any { "главным" in it })
    }

    @Test fun recentCallsFoldMarkMissedShowNoteCallAndOpenCard() {
        Host.call(mama, MISSED_TYPE, noon - 60_000); Host.call(mama, MISSED_TYPE, noon - 120_000)
        Host.call(petya, INCOMING_TYPE, noon - 180_000, 65)
        Notes.add(app, mama, "про дачу")
        // Two adjacent missed calls from one number fold into one row with a count; the 65 s
        // incoming call shows as 1 мин 5 с.
        val a = start(); val lv = loaded(a, 0); val r = rows(lv)
        assertEquals(listOf("Мама (2)", "Петя Иванов"), titles(lv))
        assertEquals(listOf("✕ пропущенный  📝 про дачу", "↙ входящий · 1 мин 5 с"), r.map { it.subtitle.text.toString() })
        assertEquals(listOf(Ui(a).red, Ui(a).sub), r.map { it.subtitle.currentTextColor })
        // Tapping a row places a call, while a long press at position 1 opens that caller's card;
        // this list has no header.
        shadowOf(lv).performItemClick(0)
        assertEquals(mama, lastCall())
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1)
        val card = shadowOf(a).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, card.component!!.className)
        assertEquals(petya, card.getStringExtra("number"))
    }

    @Test fun contactsSearchStarredFirstAndFolderDialogs() {
        Folders.set(app, mama, "Семья"); Prefs.setTab(app, 1)
        val a = start(); val lv = loaded(a, 1)
        // The starred contact comes first, then the rest by name.
        assertEquals(listOf("Петя Иванов", "Аня", "Мама"), titles(lv))
        val head = lv.adapter.getView(0, null, lv)
        assertTrue("📁 Семья · 1" in texts(head))
        search(a).setText("921"); assertEquals(listOf("Аня"), titles(lv))
        search(a).setText("пет"); assertEquals(listOf("Петя Иванов"), titles(lv))
        search(a).setText("")
        // Position 3 counts the folder header at 0, so this is the third contact row.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 3, 3)
        val pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("✓ Семья", "Без папки", "+ Новая папка…"), pick.items.map { it.toString() })
        // Item 1 takes the contact out of its folder, and the header's count drops to 0.
        pick.clickOnItem(1)
        assertNull(Folders.of(app, mama)); assertTrue("📁 Семья · 0" in texts(head))
        find(head, "+ Папка").performClick(); nameDialog("Работа")
        // A new folder becomes the selected one, and no contact is in it yet.
        assertEquals("Работа", a.folder); assertEquals(listOf<String>(), titles(lv))
        find(head, "📁 Семья · 0").performLongClick()
        // Long-pressing a folder and choosing the first item renames it; the renamed folder keeps
        // its place before Работа.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); nameDialog("Дом")
        assertEquals(listOf("Дом", "Работа"), Folders.names(app))
    }

    @Test fun threadsShowUnreadAndMineSearchSnippetAndOpen() {
        Host.message(mama, "Ты где?", noon - 1000, read = 0); Host.message(mama, "Алло", noon - 2000, read = 0)
        Host.message(petya, "Всё, буду в пять", noon - 3000, type = 2)
        Prefs.setTab(app, 2)
        val a = start(); val lv = loaded(a, 2); val r = rows(lv)
        // Unread incoming messages add a count to the title, and a last message sent by the user
        // gets a prefix.
        assertEquals(listOf("Мама  •2", "Петя Иванов"), titles(lv))
        assertEquals(listOf("Ты где?", "Вы: Всё, буду в пять"), r.map { it.subtitle.text.toString() })
        // Search matches message text regardless of case.
        search(a).setText("всё"); assertEquals(listOf("Петя Иванов"), titles(lv))
        // Position 1 skips the header row; the opened thread and address belong to the tapped
        // contact.
        shadowOf(lv).performItemClick(1)
        val open = shadowOf(a).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, open.component!!.className)
        assertEquals(Host.thread(petya), open.getLongExtra("thread", 0))
        assertEquals(petya, open.getStringExtra("address"))
        find(lv.adapter.getView(0, null, lv), "✎ Новое сообщение").performClick()
        val blank = shadowOf(a).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, blank.component!!.className)
        // The header's new-message action opens a blank conversation with no extras at all.
        assertNull(blank.extras)
    }

    @Test fun telIntentFillsKeypadWithHintsEditingAndCall() {
        // A tel intent for this package must resolve to MainActivity and open the keypad prefilled
        // with the number.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("tel:916")).setPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        val a = start(i)
        assertEquals(View.GONE, search(a).visibility)
        assertTrue("916" in texts(a.d))
        until { ad(list(a, 1)).count > 0 }
        // A prefix of a contact's number shows that contact as a match.
        assertEquals(listOf("Мама"), hints(a))
        key(a, "1").performClick(); find(a.d, "📞  Позвонить").performClick(); assertEquals("9161", lastCall())
        // A long press on the delete key clears the whole entry, while a short press removes one
        // digit.
        find(a.d, "⌫").performLongClick()
        key(a, "5").performClick(); key(a, "3").performClick()
        assertEquals(listOf("Петя Иванов"), hints(a))
        find(a.d, "⌫").performClick(); assertEquals(listOf<String>(), hints(a))
        // A long press on 0 types a plus.
        key(a, "0").performLongClick(); assertTrue("5+" in texts(a.d))
    }

    @Test fun filterFoldsRunsMatchesDigitsAndFolders() {
        // Calls one minute apart, newest first; the first two are missed calls from one number
        // written two ways.
        listOf(mama to MISSED_TYPE, "8 916 123-45-67" to MISSED_TYPE, petya to INCOMING_TYPE,
            mama to MISSED_TYPE, mama to INCOMING_TYPE).forEachIndexed { i, (n, t) -> Host.call(n, t, noon - i * 60_000L) }
        Host.call(mama, INCOMING_TYPE, noon - 86_400_000L)
        Folders.set(app, mama, "Семья")
        val a = start(); val calls = loaded(a, 0); val people = loaded(a, 1)
        // Only the first two fold: the later missed and incoming calls stay apart, and so does
        // yesterday's call.
        assertEquals(listOf("Мама (2)", "Петя Иванов", "Мама", "Мама", "Мама"), titles(calls))
        // A query with punctuation matches by its digits; a two-digit query matches nobody here,
        // though three digits did.
        search(a).setText("+7 (921)"); assertEquals(listOf("Аня"), titles(people))
        search(a).setText("92"); assertEquals(listOf<String>(), titles(people))
        // The folder selection is set directly and applied with filter.
        search(a).setText(""); a.folder = "Семья"; a.filter()
        assertEquals(listOf("Мама"), titles(people))
        Folders.rename(app, "Семья", null); a.filter()
        // Once the folder is deleted, filter clears the selection and all three contacts show
        // again.
        assertNull(a.folder); assertEquals(3, titles(people).size)
    }

    @Test fun t9MatchesWordStartsByKeypadLetters() {
        assertTrue(T9.matches("Петя Иванов", "5369"))
        assertTrue(T9.matches("Петя Иванов", "42"))
        assertTrue(T9.matches("Анна-Мария", "526"))
        assertTrue(T9.matches("Алёна", "243"))
        assertFalse(T9.matches("Петя Иванов", "36"))
        assertFalse(T9.matches("Петя", "53691"))
    }
}
