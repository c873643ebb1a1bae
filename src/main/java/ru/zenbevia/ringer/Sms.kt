package ru.zenbevia.ringer

/** Одно СМС-сообщение. */
class Sms(val id: Long, val address: String, val body: String,
          val date: Long, val mine: Boolean, val status: Int)
