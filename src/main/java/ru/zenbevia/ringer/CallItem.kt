/*
 * One call-log row; missed also counts rejected calls, and incoming covers only answered incoming
 * calls.
 */
package ru.zenbevia.ringer

import android.provider.CallLog

class CallItem(
    val number: String,
    val name: String?,
    val type: Int,
    val date: Long,
    val duration: Long
) {
    val missed get() = type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE
    val incoming get() = type == CallLog.Calls.INCOMING_TYPE
}
