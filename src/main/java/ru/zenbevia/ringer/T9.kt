package ru.zenbevia.ringer

/** Т9 по буквам клавиатуры «Набора»: цифры набора — начало слова имени. */
object T9 {
    private val keys = listOf("абвг", "деёжз", "ийкл", "мноп", "рсту", "фхцч", "шщъы", "ьэюя")

    private fun digit(ch: Char): Char {
        val k = keys.indexOfFirst { ch in it }
        return if (k < 0) ' ' else '2' + k
    }

    fun matches(name: String, digits: String): Boolean =
        name.lowercase().split(' ', '-').any { w -> w.map(::digit).joinToString("").startsWith(digits) }
}
