package ru.zenbevia.ringer

import android.app.AlertDialog
import android.app.Activity
import android.widget.LinearLayout

/** Диалог выбора папки: списком из существующих + «новая», «без папки». */
fun pickFolder(a: Activity, ui: Ui, number: String, name: String, done: () -> Unit) {
    // The ✓ marks only the folder this number is in now. Picking a folder uses names[which], so
    // the mark never gets into the saved name.
    val names = Folders.names(a)
    val cur = Folders.of(a, number)
    val items = (names.map { (if (it == cur) "✓ " else "") + it } +
            listOf("Без папки", "+ Новая папка…")).toTypedArray()
    AlertDialog.Builder(a).setTitle("Папка для: $name").setItems(items) { _, which ->
        when {
            // Item order is the folder names, then "Без папки" at index names.size, then "+ Новая
            // папка…" after it.
            which < names.size -> { Folders.set(a, number, names[which]); done() }
            which == names.size -> { Folders.set(a, number, null); done() }
            else -> askFolderName(a, ui, "Новая папка", "") { n ->
                Folders.set(a, number, n); done()
            }
        }
    }.show()
}

fun askFolderName(a: Activity, ui: Ui, title: String, value: String, ok: (String) -> Unit) {
    val input = ui.input("Например, Семья").apply { setText(value); isSingleLine = true }
    // A blank or whitespace-only name closes the dialog without calling ok, so nothing changes.
    AlertDialog.Builder(a).setTitle(title)
        .setView(LinearLayout(a).apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(input, ui.lp()) })
        .setPositiveButton("Готово") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(ok) }
        .setNegativeButton("Отмена", null).show()
}
