/*
 * A contact with its numbers; main is the first number or empty.
 */
package ru.zenbevia.ringer

class Contact(
    val id: Long,
    val name: String,
    val numbers: List<String>,
    val starred: Boolean,
    val photo: String?
) {
    val main get() = numbers.firstOrNull().orEmpty()
}
