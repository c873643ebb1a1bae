/*
 * Runs background work for the app on a periodic JobScheduler job. On each run a worker thread
 * first syncs if the device is linked, then checks for an update if auto-check is on, then reports
 * the job finished. schedule() registers the job from the current Prefs. check() fetches the
 * remote version, stores it in Prefs, and then either starts a background install through Updater
 * or posts one notification per new version code.
 */
package ru.zenbevia.ringer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Periodic platform job via JobScheduler: syncs when linked and checks for updates. */
class UpdateJob : JobService() {
    /**
     * Returning true tells the system the work goes on in the thread. Sync errors are swallowed so
     * the update check still runs, and jobFinished(p, false) ends this run without asking for a
     * retry.
     */
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            if (Prefs.linked(this)) {
                try { Sync.run(this) } catch (_: Exception) {}
            }
            if (Prefs.autoCheck(this)) check(this, background = true)
            jobFinished(p, false)
        }.start()
        return true
    }

    /**
     * Asks the system to reschedule if it stops the job early; the worker thread is not
     * interrupted.
     */
    override fun onStopJob(p: JobParameters) = true

    companion object {
        private const val ID = 1

        /** (Re)schedule according to settings. */
        fun schedule(c: Context, force: Boolean = false) {
            // Without force, an existing pending job is kept unchanged, so a change to settings
            // only takes effect when called with force = true.
            val js = c.getSystemService(JobScheduler::class.java)
            try {
                if (force) js.cancel(ID)
                else if (js.getPendingJob(ID) != null) return
                // With force the old job is already cancelled here, so turning off both auto-check
                // and linking leaves no job scheduled.
                if (!Prefs.autoCheck(c) && !Prefs.linked(c)) return
                js.schedule(
                    JobInfo.Builder(ID, ComponentName(c, UpdateJob::class.java))
                        .setRequiredNetworkType(if (Prefs.wifiOnly(c))
                            JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(6 * 60 * 60_000L)
                        .setPersisted(false)
                        .build()
                )
            } catch (_: Exception) {}
        }

        /** Single check: metadata → a "new update" notification or
         *  downloading in the background and installing via the package installer.
         *  Returns the remote version or null when it could not be fetched. */
        fun check(c: Context, background: Boolean = false): Net.Version? {
            // A failed fetch returns before the last-check time is written, so that time only
            // records successful fetches.
            val v = try { Net.version(c) } catch (_: Exception) { return null }
            Prefs.setLastCheck(c, System.currentTimeMillis())
            // Only a version newer than the installed one is offered.
            if (v.code > BuildConfig.VERSION_CODE) {
                Prefs.setNewVersion(c, v.code); Prefs.setNewNotes(c, v.notes)
                // Auto-install runs only on background calls with auto-install enabled, and only
                // on an unmetered network when wifiOnly is set. If Updater.background returns
                // false, the code falls through to the notification.
                if (background && Prefs.autoInstall(c) &&
                    (!Prefs.wifiOnly(c) || !metered(c)) && Updater.background(c, v)) return v
                // notifiedVersion keeps each version code from being announced twice, including
                // across manual checks.
                if (Prefs.notifiedVersion(c) < v.code) {
                    Prefs.setNotifiedVersion(c, v.code)
                    notify(c, v)
                }
            } else Prefs.setNewVersion(c, 0)
            return v
        }

        fun metered(c: Context) =
            c.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered

        private fun notify(c: Context, v: Net.Version) {
            val nm = c.getSystemService(NotificationManager::class.java)
            val pi = PendingIntent.getActivity(c, 0,
                Intent(c, UpdateSheet::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(c, App.CH_UPDATES)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle("Доступно обновление Рингера")
                .setContentText("Версия ${v.name}" + if (v.notes.isNotBlank()) " · ${v.notes}" else
                    " — нажмите, чтобы обновить")
                .setContentIntent(pi).setAutoCancel(true).build()
            // Id 2 is the same one UpdateReceiver uses, so its install prompt replaces this
            // notice. A SecurityException, such as from a missing notification permission, is
            // dropped.
            try { nm.notify(2, n) } catch (_: SecurityException) {}
        }
    }
}
