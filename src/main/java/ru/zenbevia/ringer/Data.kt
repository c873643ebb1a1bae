/*
 * Reads and writes the device's contacts, call log and SMS through the Android content providers,
 * and formats phone numbers for display. Contact lookups go through a list that contacts() builds
 * and caches together with an index keyed by numKey, which byNumber and nameOf use; addContact and
 * setStarred call invalidate so the next read queries again. The readers check their runtime
 * permission first and fall back to an empty list or null when it is missing or the query throws.
 * Conversation threads come back newest first, while a single conversation's messages come back
 * oldest first.
 */
package ru.zenbevia.ringer

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony

// Matching key for phone numbers: the last 10 digits, so country prefixes and formatting are ignored.
fun numKey(n: String): String = n.filter { it.isDigit() }.let { if (it.length > 10) it.takeLast(10) else it }

/**
 * Only 11-digit numbers starting with 7 or 8 are reformatted, e.g. "8 (912) 345-67-89" has digits
 * 89123456789 and becomes "+7 912 345-67-89"; any other input is returned exactly as given.
 */
fun prettyNumber(n: String): String {
    val d = n.filter { it.isDigit() }
    return if (d.length == 11 && (d[0] == '7' || d[0] == '8'))
        "+7 ${d.substring(1, 4)} ${d.substring(4, 7)}-${d.substring(7, 9)}-${d.substring(9)}"
    else n
}

object Data {
    /**
     * True only when permission p is currently granted to this context.
     */
    fun has(c: Context, p: String) = c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Last built contact list; null means the next contacts() or byNumber call must query the
     * provider again.
     */
    @Volatile private var cache: List<Contact>? = null
    /**
     * Maps the numKey of every number to its contact; when two contacts share a key, toMap keeps
     * the later one in name order.
     */
    @Volatile private var byNum: Map<String, Contact> = emptyMap()

    /**
     * Only the list is dropped; byNum keeps its old entries until contacts() rebuilds it, which
     * byNumber triggers because it checks cache.
     */
    fun invalidate() { cache = null }

    /**
     * With fresh set the cache is bypassed; without READ_CONTACTS it returns empty and leaves
     * cache null, so a later call retries once the permission is granted.
     */
    fun contacts(c: Context, fresh: Boolean = false): List<Contact> {
        if (!fresh) cache?.let { return it }
        if (!has(c, Manifest.permission.READ_CONTACTS)) return emptyList()
        // The Phone table has one row per number, so rows are gathered per contact ID here.
        data class Acc(val name: String, val numbers: MutableList<String>, var starred: Boolean, var photo: String?)

        val map = LinkedHashMap<Long, Acc>()
        try {
            c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.STARRED,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI),
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            )?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows lacking a name or a number are skipped.
                    val id = cur.getLong(0); val name = cur.getString(1) ?: continue
                    val num = cur.getString(2) ?: continue
                    // Name, starred flag and photo come from the first row of each contact; later
                    // rows only add numbers.
                    val a = map.getOrPut(id) { Acc(name, mutableListOf(), cur.getInt(3) == 1, cur.getString(4)) }
                    // Numbers equal by numKey are kept once: "+7 912 345-67-89" and "89123456789"
                    // both give 9123456789, so only the first one stays.
                    if (a.numbers.none { numKey(it) == numKey(num) }) a.numbers.add(num)
                }
            }
        } catch (_: Exception) {}
        // LinkedHashMap keeps the localized name order in which each contact first appeared.
        val list = map.map { (id, a) -> Contact(id, a.name, a.numbers, a.starred, a.photo) }
        // The index is written before cache, so it is ready by the time cache becomes non-null.
        byNum = list.flatMap { ct -> ct.numbers.map { numKey(it) to ct } }.toMap()
        cache = list
        return list
    }

    fun byNumber(c: Context, number: String): Contact? {
        // Builds list and index only when nothing is cached; otherwise the existing index is used
        // as is.
        if (cache == null) contacts(c)
        return byNum[numKey(number)]
    }
    fun nameOf(c: Context, number: String): String =
        byNumber(c, number)?.name ?: prettyNumber(number)

    fun contact(c: Context, id: Long): Contact? = contacts(c).firstOrNull { it.id == id }

    /**
     * The limit is passed to the provider as a "limit" query parameter; rows come newest first and
     * a missing number becomes "".
     */
    fun calls(c: Context, limit: Int = 300): List<CallItem> {
        if (!has(c, Manifest.permission.READ_CALL_LOG)) return emptyList()
        val out = ArrayList<CallItem>()
        try {
            c.contentResolver.query(
                CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", limit.toString()).build(),
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION),
                null, null, CallLog.Calls.DATE + " DESC"
            )?.use { cur ->
                while (cur.moveToNext()) out.add(CallItem(cur.getString(0) ?: "", cur.getString(1),
                    cur.getInt(2), cur.getLong(3), cur.getLong(4)))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Scans at most 3000 messages newest first, keeping one entry per thread ID taken from its
     * latest message and counting unread incoming messages per thread.
     */
    fun threads(c: Context): List<SmsThread> {
        if (!has(c, Manifest.permission.READ_SMS)) return emptyList()
        val map = LinkedHashMap<Long, SmsThread>()
        val unread = HashMap<Long, Int>()
        try {
            c.contentResolver.query(
                Telephony.Sms.CONTENT_URI.buildUpon().appendQueryParameter("limit", "3000").build(),
                arrayOf(Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                    Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.TYPE),
                null, null, Telephony.Sms.DEFAULT_SORT_ORDER
            )?.use { cur ->
                var n = 0
                // Newest first, so the first row seen for a thread is its latest message.
                while (cur.moveToNext() && n < 3000) {
                    val tid = cur.getLong(0)
                    // An unread message counts only when it is of inbox type, so unread sent or
                    // draft rows are ignored.
                    if (cur.getInt(4) == 0 && cur.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX)
                        unread[tid] = (unread[tid] ?: 0) + 1
                    // Unread is a placeholder 0 here; mine is true when the latest message is not
                    // of inbox type.
                    if (tid !in map) map[tid] = SmsThread(tid, cur.getString(1) ?: "",
                        cur.getString(2) ?: "", cur.getLong(3), 0,
                        cur.getInt(5) != Telephony.Sms.MESSAGE_TYPE_INBOX)
                    n++
                }
            }
        } catch (_: Exception) {}
        // Rebuilt after the scan because the counts are complete only once every row has been
        // seen.
        return map.values.map {
            SmsThread(it.threadId, it.address, it.snippet, it.date, unread[it.threadId] ?: 0, it.mine)
        }
    }

    /**
     * With threadId above 0 the query is filtered by thread; otherwise it reads the newest 500
     * messages of all threads and keeps those whose address matches by numKey.
     */
    fun messages(c: Context, threadId: Long, address: String): List<Sms> {
        if (!has(c, Manifest.permission.READ_SMS)) return emptyList()
        val out = ArrayList<Sms>()
        val key = numKey(address)
        val sel: String?
        val args: Array<String>?
        if (threadId > 0) { sel = Telephony.Sms.THREAD_ID + "=?"; args = arrayOf(threadId.toString()) }
        else { sel = null; args = null }
        try {
            c.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                    Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.STATUS),
                sel, args, Telephony.Sms.DEFAULT_SORT_ORDER + " LIMIT 500"
            )?.use { cur ->
                while (cur.moveToNext()) {
                    val addr = cur.getString(1) ?: ""
                    if (threadId > 0 || numKey(addr) == key)
                        out.add(Sms(cur.getLong(0), addr, cur.getString(2) ?: "", cur.getLong(3),
                            cur.getInt(4) != Telephony.Sms.MESSAGE_TYPE_INBOX, cur.getInt(5)))
                }
            }
        } catch (_: Exception) {}
        // The query runs newest first, so reversing yields chronological order.
        out.reverse()
        return out
    }

    /**
     * Returns 0 when the lookup throws, which messages and markRead treat as having no thread.
     */
    fun threadIdFor(c: Context, address: String): Long =
        try { Telephony.Threads.getOrCreateThreadId(c, address) } catch (_: Exception) { 0L }

    fun markRead(c: Context, threadId: Long) {
        // Only the default SMS app may write to the SMS provider, so other apps return here.
        if (!isDefaultSms(c) || threadId <= 0) return
        try {
            // Only unread rows of the thread are touched, and each gets both READ and SEEN set to
            // 1.
            c.contentResolver.update(Telephony.Sms.CONTENT_URI,
                ContentValues().apply { put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1) },
                Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.READ + "=0",
                arrayOf(threadId.toString()))
        } catch (_: Exception) {}
    }

    fun isDefaultSms(c: Context) =
        Telephony.Sms.getDefaultSmsPackage(c) == c.packageName

    /**
     * Scans the newest 300 inbox messages and returns the first one whose address matches number
     * by numKey, or simply the newest one when number is null.
     */
    fun lastIncoming(c: Context, number: String? = null): Sms? {
        if (!has(c, Manifest.permission.READ_SMS)) return null
        return try {
            c.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
                null, null, Telephony.Sms.DEFAULT_SORT_ORDER + " LIMIT 300"
            )?.use { cur ->
                while (cur.moveToNext()) {
                    val addr = cur.getString(1) ?: ""
                    if (number == null || numKey(addr) == numKey(number))
                        return Sms(cur.getLong(0), addr, cur.getString(2) ?: "", cur.getLong(3), false, 0)
                }
                // Reached when no scanned message matched.
                null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Applies one batch: a raw contact with null account type and name, then a name row and a
     * mobile number row that back-reference operation 0 for the new raw contact ID, plus one
     * TYPE_OTHER row per entry in more; returns true and invalidates the cache only when the batch
     * succeeds.
     */
    fun addContact(c: Context, name: String, number: String, more: List<String> = emptyList()): Boolean {
        if (!has(c, Manifest.permission.WRITE_CONTACTS)) return false
        val ops = arrayListOf<android.content.ContentProviderOperation>(
            android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
            android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()
        )
        more.forEach { n ->
            ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER).build())
        }
        return try { c.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops); invalidate(); true } catch (_: Exception) { false }
    }

    /**
     * Writes STARRED on the aggregate contact row; when the update throws, the cache is left as it
     * was.
     */
    fun setStarred(c: Context, id: Long, on: Boolean) {
        try {
            c.contentResolver.update(ContactsContract.Contacts.CONTENT_URI,
                ContentValues().apply { put(ContactsContract.Contacts.STARRED, if (on) 1 else 0) },
                ContactsContract.Contacts._ID + "=?", arrayOf(id.toString()))
            invalidate()
        } catch (_: Exception) {}
    }

    /**
     * Appends the ID as the last path segment of Contacts.CONTENT_URI, giving the URI of that
     * single contact.
     */
    fun systemContactUri(id: Long): Uri =
        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString())
}
