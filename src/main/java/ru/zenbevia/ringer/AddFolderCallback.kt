/*
 * Adds the entered folder name, selects it as current, then refreshes the contact filter.
 */
package ru.zenbevia.ringer

class AddFolderCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        Folders.add(activity, it)
        activity.folder = it
        activity.filter()
    }
}
