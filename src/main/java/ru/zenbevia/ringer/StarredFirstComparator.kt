/*
 * Sorts by starred in descending order, because the two arguments are swapped to reverse the
 * natural order.
 */
package ru.zenbevia.ringer

class StarredFirstComparator : Comparator<Contact> {
    override fun compare(first: Contact, second: Contact): Int = compareValues(second.starred, first.starred)
}
