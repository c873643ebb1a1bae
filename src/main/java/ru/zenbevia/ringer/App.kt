/*
 * Application start-up: installs crash handling, then registers every notification channel the app
 * posts to, with the channel IDs kept as constants in the companion.
 */
package ru.zenbevia.ringer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Crash.install(this)
        CrashReport.init(this, "ringer")

        val nm = getSystemService(NotificationManager::class.java)

        // Incoming calls use a high-importance channel with sound and vibration off, so the alert
        // shows without the channel making noise of its own.
        nm.createNotificationChannel(
            NotificationChannel(CH_INCOMING, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            }
        )
        // Android keeps a channel's importance and sound once it is created, so changing these
        // arguments only affects fresh installs or new IDs.
        nm.createNotificationChannel(NotificationChannel(CH_CALL, "Идёт разговор", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_SMS, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_MISSED, "Пропущенные и напоминания", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_AFTER, "После звонка", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(CH_UPDATES, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
    }

    companion object {
        const val CH_INCOMING = "incoming"
        const val CH_CALL = "call"
        const val CH_SMS = "sms"
        const val CH_MISSED = "missed"
        const val CH_AFTER = "after"
        const val CH_UPDATES = "updates"
    }
}
