/*
 * A plain value describing one step aimed at a contact or phone number.
 */
package ru.zenbevia.ringer

class Action(
    val kind: String,
    val contact: Contact? = null,
    val number: String = "",
    val text: String = "",
    val minutes: Int = 0,
    val say: String = "",
    val target: String = "",
    val choices: List<Contact> = emptyList()
) {
    /**
     * The copy takes c.main as its number and gets an empty choices list.
     */
    fun with(c: Contact) = Action(kind, c, c.main, text, minutes, say, target)
    val who get() = if (target.isNotBlank()) target else (contact?.name ?: prettyNumber(number))
}
