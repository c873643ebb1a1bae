/*
 * Holds the app's settings in the "ringer" SharedPreferences file as getter and setter pairs. Each
 * getter supplies a default when the key is absent, and each setter writes with apply. The keys
 * cover the server and link code, sync status, speech and confirm delay, the selected tab, whether
 * roles were asked, and the update state.
 */
package ru.zenbevia.ringer

import android.content.Context

// Настройки приложения.
object Prefs {
    private fun p(c: Context) = c.getSharedPreferences("ringer", Context.MODE_PRIVATE)

    // адрес сервера: свой, если задан, иначе по умолчанию
    fun server(c: Context): String =
        p(c).getString("server", null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: BuildConfig.SERVER

    /**
     * Only trims on save. Trailing slashes are stripped on read, and a blank value makes server
     * fall back to BuildConfig.SERVER.
     */
    fun setServer(c: Context, v: String) { p(c).edit().putString("server", v.trim()).apply() }

    /**
     * The code is trimmed on both write and read. linked treats an empty code as unlinked.
     */
    fun code(c: Context): String = p(c).getString("code", "")!!.trim()

    fun setCode(c: Context, v: String) { p(c).edit().putString("code", v.trim()).apply() }

    // привязано ли устройство (задан ли код)
    fun linked(c: Context): Boolean = code(c).isNotEmpty()

    /**
     * The default 0 means no sync is recorded.
     */
    fun lastSync(c: Context): Long = p(c).getLong("last_sync", 0L)

    fun setLastSync(c: Context, v: Long) { p(c).edit().putLong("last_sync", v).apply() }

    fun syncNote(c: Context): String = p(c).getString("sync_note", "")!!

    fun setSyncNote(c: Context, v: String) { p(c).edit().putString("sync_note", v).apply() }

    fun speak(c: Context): Boolean = p(c).getBoolean("speak", true)

    fun setSpeak(c: Context, v: Boolean) { p(c).edit().putBoolean("speak", v).apply() }

    /**
     * Defaults to 3 when never set.
     */
    fun confirmSec(c: Context): Int = p(c).getInt("confirm_sec", 3)

    fun setConfirmSec(c: Context, v: Int) { p(c).edit().putInt("confirm_sec", v).apply() }

    /**
     * Defaults to 0 when never set.
     */
    fun tab(c: Context): Int = p(c).getInt("tab", 0)

    fun setTab(c: Context, v: Int) { p(c).edit().putInt("tab", v).apply() }

    fun rolesAsked(c: Context): Boolean = p(c).getBoolean("roles_asked", false)

    // отмечает, что роли уже запрашивались
    fun setRolesAsked(c: Context) { p(c).edit().putBoolean("roles_asked", true).apply() }

    // версия, о которой уже показано уведомление
    fun notifiedVersion(c: Context): Int = p(c).getInt("notified_version", 0)

    /**
     * Starts at 0, the same value newVersion uses for nothing known.
     */
    fun setNotifiedVersion(c: Context, v: Int) { p(c).edit().putInt("notified_version", v).apply() }

    // --- обновление самого приложения ---

    // версия, доступная на сервере; 0 — ничего не известно
    fun newVersion(c: Context): Int = p(c).getInt("new_version", 0)

    /**
     * Stays 0 until something stores a version.
     */
    fun setNewVersion(c: Context, v: Int) { p(c).edit().putInt("new_version", v).apply() }

    fun newNotes(c: Context): String = p(c).getString("new_notes", "")!!

    fun setNewNotes(c: Context, v: String) { p(c).edit().putString("new_notes", v).apply() }

    // проверять ли обновления автоматически
    fun autoCheck(c: Context): Boolean = p(c).getBoolean("auto_check", true)

    fun setAutoCheck(c: Context, v: Boolean) { p(c).edit().putBoolean("auto_check", v).apply() }

    // ставить ли обновление автоматически
    fun autoInstall(c: Context): Boolean = p(c).getBoolean("auto_install", false)

    fun setAutoInstall(c: Context, v: Boolean) { p(c).edit().putBoolean("auto_install", v).apply() }

    // качать только по Wi-Fi
    fun wifiOnly(c: Context): Boolean = p(c).getBoolean("wifi_only", false)

    fun setWifiOnly(c: Context, v: Boolean) { p(c).edit().putBoolean("wifi_only", v).apply() }

    // когда в последний раз проверяли наличие обновления
    fun lastCheck(c: Context): Long = p(c).getLong("last_check", 0L)

    /**
     * The default 0 means no check is recorded.
     */
    fun setLastCheck(c: Context, v: Long) { p(c).edit().putLong("last_check", v).apply() }

    // до какого момента не предлагать обновление
    fun updateLater(c: Context): Long = p(c).getLong("update_later", 0L)

    /**
     * The default 0 means no postponement.
     */
    fun setUpdateLater(c: Context, v: Long) { p(c).edit().putLong("update_later", v).apply() }
}
