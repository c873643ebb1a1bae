package ru.zenbevia.ringer

/** Переписка: последнее сообщение, число непрочитанных и чьё оно. */
class SmsThread(val threadId: Long, val address: String, val snippet: String,
                val date: Long, val unread: Int, val mine: Boolean)
