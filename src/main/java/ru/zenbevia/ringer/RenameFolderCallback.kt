/*
 * Renames a folder, moves the current selection along if it was selected, then refilters.
 */
package ru.zenbevia.ringer

class RenameFolderCallback(private val activity: MainActivity, private val from: String) : (String) -> Unit {
    override fun invoke(to: String) {
        Folders.rename(activity, from, to)
        if (activity.folder == from) activity.folder = to
        activity.filter()
    }
}
