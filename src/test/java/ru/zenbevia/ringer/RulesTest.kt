/*
 * Checks the app's plain helpers against fixed examples: notes kept per normalised phone number,
 * number keys and display format, Russian plural and duration wording, and short time labels for
 * lists. Each test calls the helpers directly with the Robolectric application context. The last
 * test checks which notification channels exist once the application has started.
 */
package ru.zenbevia.ringer

import android.app.NotificationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The three spellings share one number key. As a result, the note with a repeated at of 1000
     * is not added again, and the blank text at 3000 is not stored. " new " is kept trimmed, and
     * the list comes back newest first, 2000 before 1000. Removal matches by number key and at,
     * whatever the spelling.
     */
    @Test fun notesDedupByAtNewestFirstAndRemove() {
        Notes.add(app, "+7 916 123-45-67", "old", 1000)
        Notes.add(app, "89161234567", " new ", 2000)
        Notes.add(app, "9161234567", "same at", 1000)
        Notes.add(app, "9161234567", " ", 3000)
        assertEquals(listOf("new", "old"), Notes.of(app, "+79161234567").map { it.text })
        Notes.remove(app, "8 916 123 45 67", 2000)
        assertEquals("old", Notes.last(app, "9161234567")!!.text)
    }

    @Test fun numberKeysAndFormatting() {
        assertEquals(listOf("9161234567", "9161234567", "112"), listOf("+7 (916) 123-45-67", "89161234567", "112").map { numKey(it) })
        // Eleven-digit numbers starting with 8 or +7 get the +7 layout, while "+1 202 555" and
        // "19161234567" come back unchanged.
        assertEquals(listOf("+7 916 123-45-67", "+7 916 123-45-67", "+1 202 555", "19161234567"),
            listOf("89161234567", "+7(916)1234567", "+1 202 555", "19161234567").map { prettyNumber(it) })
    }

    @Test fun pluralAndMinutesText() {
        // The forms follow Russian rules: 11 and 14 take the third form although they end in 1 and
        // 4, 21 takes the first and 22 the second.
        assertEquals("abbcccabcc".toList().map { "$it" }, listOf(1, 2, 4, 5, 11, 14, 21, 22, 25, 112).map { Phone.plural(it, "a", "b", "c") })
        // Whole hours switch to hours, so 60 gives "1 час" and 18000 gives "300 часов", but 90
        // stays in minutes.
        assertEquals(listOf("1 минуту", "22 минуты", "30 минут", "90 минут", "1 час", "2 часа", "300 часов"),
            listOf(1, 22, 30, 90, 60, 120, 18000).map { Phone.minutesText(it) })
    }

    @Test fun uiDurationClockAndShortTime() {
        // Seconds are dropped at whole minutes and from 10 minutes up, so 605 s reads "10 мин".
        // The clock keeps counting minutes past 60 instead of adding hours.
        assertEquals(listOf("59 с", "1 мин", "2 мин 5 с", "9 мин 59 с", "10 мин"), listOf(59L, 60, 125, 599, 605).map { Ui.duration(it) })
        assertEquals(listOf("0:00", "2:05", "60:00"), listOf(0L, 125_000, 3_600_000).map { Ui.clock(it) })
        // The instant is read once so that the inputs and the expected labels all use the same
        // moment.
        val now = System.currentTimeMillis(); val day = 86_400_000L
        SystemClock.setCurrentTimeMillis(now) // the framework's clock, which DateUtils reads
        assertEquals(listOf("", SimpleDateFormat("HH:mm").format(now), "вчера", SimpleDateFormat("EE", Locale("ru")).format(now - 3 * day), "5.03.20"),
            listOf(0, now, now - day, now - 3 * day, 1583409600000).map { Ui.shortTime(it) })
    }

    /**
     * No setup runs here, so the six channels must already be created when the application object
     * starts.
     */
    @Test fun appCreatesSixChannels() {
        assertEquals(setOf("incoming", "call", "sms", "missed", "after", "updates"),
            app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())
    }
}
