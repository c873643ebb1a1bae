package ru.zenbevia.ringer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// MMS не принимаем — только уведомляем (обрабатывает стандартное приложение сообщений).
class MmsReceiver : BroadcastReceiver() {
    /**
     * Only shows a notification; the MMS itself is neither read nor stored.
     */
    override fun onReceive(c: Context, i: Intent) {
        SmsReceiver.notify(c, "MMS", "Пришло MMS — откройте его в стандартном приложении сообщений")
    }
}
