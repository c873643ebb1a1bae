/*
 * Receives two kinds of broadcast. After a package replacement it relaunches MainActivity. Any
 * other intent is read as a PackageInstaller status: a pending user action opens the system
 * confirmation at once when Updater.foreground is set, or else posts a notification that opens it
 * later. Success is silent, an abort shows a short toast, and every other status shows its code
 * and message in a long toast.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/** The callback where PackageInstaller reports the self-install result.
 *  STATUS_PENDING_USER_ACTION (-1) → open the system confirmation dialog in the foreground,
 *  otherwise post our own notification. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // the package was replaced — start the updated app
            try { c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
            return
        }
        // A missing status extra defaults to STATUS_FAILURE, so an intent without it ends in the
        // error toast.
        when (val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Uses the typed getter on API 33 and newer; if the extra is missing the broadcast
                // is ignored.
                val confirm = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
                    ?: return
                // Needed because the activity is started from a receiver context, not from an
                // activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // in the foreground open the confirmation dialog right away
                if (Updater.foreground) {
                    // If startActivity throws, execution falls through to the notification below.
                    try { c.startActivity(confirm); return } catch (_: Exception) {}
                }
                // Request code 3 keeps this PendingIntent apart from the one UpdateJob creates
                // with code 0.
                val pi = PendingIntent.getActivity(c, 3, confirm,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val n = Notification.Builder(c, App.CH_UPDATES)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Обновление Рингера скачано")
                    .setContentText("Нажмите, чтобы установить")
                    .setContentIntent(pi).setAutoCancel(true).build()
                // Posted under id 2, so it replaces UpdateJob's update-available notice.
                try { c.getSystemService(NotificationManager::class.java).notify(2, n) } catch (_: SecurityException) {}
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                Toast.makeText(c, "Обновление отменено", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(c, "Не получилось обновить ($st): ${
                i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""}",
                Toast.LENGTH_LONG).show()
        }
    }
}
