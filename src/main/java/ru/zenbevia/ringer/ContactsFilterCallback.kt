/*
 * A no-argument callback that only reruns the activity's contact filtering.
 */
package ru.zenbevia.ringer

class ContactsFilterCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.filter()
    }
}
