/*
 * Keeps in-memory contacts, call log and SMS tables as lists of column-to-value maps. Provider
 * serves them to the app, and tests read them back directly. install must run first in each test:
 * the lists live in a shared object and would otherwise carry rows from one test into the next.
 * contact, call and message add rows. Provider's insert and update write to the same lists, so
 * whatever the app stores can be asserted on.
 */
package ru.zenbevia.ringer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.view.View
import android.view.ViewGroup
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The view and all views under it, as a test looks for them on a screen. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/**
 * The host's part in tests: small in-memory stand-ins for the system's contacts, call log and
 * SMS providers, registered under their real authorities.
 */
object Host {
    // Each row maps column names to values; a query with no projection uses the first row's keys
    // as its columns.
    val phones = mutableListOf<MutableMap<String, Any?>>()
    val calls = mutableListOf<MutableMap<String, Any?>>()
    val sms = mutableListOf<MutableMap<String, Any?>>()
    // Names from StructuredName inserts, keyed by raw contact id, held until a Phone insert with
    // the same id uses them.
    private val names = HashMap<Long, String>()
    // One counter serves message ids and every insert's returned id; install does not reset it, so
    // ids keep rising across tests.
    private var nextId = 100L

    /** Registers the providers and the SMS service, grants the manifest's permissions, empties the data and keeps the server local. */
    fun install() {
        // mms-sms answers thread lookups; the other three authorities hold rows.
        listOf("com.android.contacts", "call_log", "sms", "mms-sms").forEach {
            Robolectric.setupContentProvider(Provider::class.java, it)
        }
        val app = RuntimeEnvironment.getApplication()
        // Grants every permission the manifest requests; the !! fails if the manifest requests
        // none.
        val perms = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!
        shadowOf(app).grantPermissions(*perms)
        // Nothing leaves this machine: the server is a closed local port unless a test serves one.
        Prefs.setServer(app, "http://127.0.0.1:1")
        // The phone's SMS service, which Robolectric lacks and SmsManager.divideMessage needs.
        val isms = ISms::class.java
        // Every ISms call is answered by its return type alone: ints get 1, booleans false,
        // binders a new Binder, and anything else null.
        ShadowServiceManager.addBinderService("isms", isms, Proxy.newProxyInstance(isms.classLoader, arrayOf(isms)) { _, m, _ ->
            when (m.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; IBinder::class.java -> Binder(); else -> null }
        } as IInterface)
        phones.clear(); calls.clear(); sms.clear(); names.clear()
        // Screens of earlier tests are never paused: drop their SMS listeners.
        SmsReceiver.listeners.clear()
        Data.invalidate()
    }

    fun contact(id: Long, name: String, vararg numbers: String, starred: Boolean = false) {
        // One row per number, all sharing the same id and name; calling with no numbers adds
        // nothing.
        numbers.forEach { phones += mutableMapOf("contact_id" to id, "display_name" to name, "data1" to it, "starred" to if (starred) 1 else 0) }
        // Data is told about each change to phones, here and in install; call and message do not
        // call it.
        Data.invalidate()
    }

    fun call(number: String, type: Int, date: Long, duration: Long = 0) {
        calls += mutableMapOf("number" to number, "type" to type, "date" to date, "duration" to duration)
    }

    fun message(address: String, body: String, date: Long, type: Int = 1, read: Int = 1) {
        // The defaults describe an incoming message that is already read; status -1 matches what
        // insert sets when none is given.
        sms += mutableMapOf("_id" to nextId++, "thread_id" to thread(address), "address" to address, "body" to body,
            "date" to date, "type" to type, "read" to read, "status" to -1)
    }

    // The thread id is the last six characters of numKey's result read as a number. Two spellings
    // of one number share a thread when those characters agree. If the characters are not digits,
    // the thread is 1.
    fun thread(address: String): Long = numKey(address).takeLast(6).toLongOrNull() ?: 1L

    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            if (uri.authority == "mms-sms")
                // Returns one row holding the thread for the recipient parameter; without that
                // parameter the !! throws.
                return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(thread(uri.getQueryParameter("recipient")!!))) }
            // Contacts come back sorted by name and the call log newest first. SMS rows are
            // filtered: the inbox path keeps type 1 only, and a selection naming thread_id keeps
            // rows whose thread equals the first argument. SMS rows are also sorted newest first,
            // and any other selection is ignored.
            val rows = when (uri.authority) {
                "com.android.contacts" -> phones.sortedBy { it["display_name"] as String }
                "call_log" -> calls.sortedByDescending { it["date"] as Long }
                else -> sms.filter {
                    (uri.lastPathSegment != "inbox" || it["type"] == 1) &&
                        (s?.contains("thread_id") != true || it["thread_id"].toString() == a!![0])
                }.sortedByDescending { it["date"] as Long }
            }
            // With no projection and no rows, the cursor has no columns at all.
            val cols = p ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf()
            // Columns that a row lacks come back as null cells.
            return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
        }

        override fun insert(uri: Uri, v: ContentValues?): Uri {
            val row = v!!.keySet().associateWith { v.get(it) }.toMutableMap()
            // The id is taken even when the row is stored nowhere, so returned ids still advance.
            val id = nextId++
            when {
                uri.authority == "sms" -> {
                    // Only the path decides the type: sent gives 2, anything else gives 1.
                    row["type"] = if (uri.lastPathSegment == "sent") 2 else 1
                    row["_id"] = id; row["thread_id"] = thread(row["address"].toString())
                    row.putIfAbsent("status", -1); sms += row
                }
                row["mimetype"] == StructuredName.CONTENT_ITEM_TYPE ->
                    names[row["raw_contact_id"] as Long] = row["data1"].toString()
                row["mimetype"] == Phone.CONTENT_ITEM_TYPE -> {
                    val raw = row["raw_contact_id"] as Long
                    // The name is null unless the StructuredName row for this raw id was inserted
                    // first; the new contact is never starred.
                    phones += mutableMapOf("contact_id" to raw, "display_name" to names[raw], "data1" to row["data1"], "starred" to 0)
                }
            }
            return ContentUris.withAppendedId(uri, id)
        }

        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int {
            // For SMS, only unread rows of the thread in the first argument change, so repeating a
            // mark-read update returns 0. Otherwise, phone rows with that contact_id change. The
            // selection text is never read.
            val hit = if (uri.authority == "sms") sms.filter { it["thread_id"].toString() == a!![0] && it["read"] == 0 }
                      else phones.filter { it["contact_id"].toString() == a!![0] }
            hit.forEach { r -> v!!.keySet().forEach { r[it] = v.get(it) } }
            return hit.size
        }
    }
}
