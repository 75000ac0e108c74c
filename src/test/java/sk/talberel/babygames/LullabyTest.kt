/*
 * Checks that the lullaby service, started with the main screen, keeps its notification actions,
 * the play button image and the music player in step. Host sends a notification action's
 * PendingIntent for each notification command. It records the music as silence or as the lullaby's
 * name with its volume, so each step compares the last entry of sounds.
 */
package sk.talberel.babygames

import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.talberel.babygames.ui.AcceptPrivacyActivity
import sk.talberel.babygames.utils.AppPreferences

/** The lullaby service that MainActivity starts, through its notification and the play button. */
@RunWith(RobolectricTestRunner::class)
class LullabyTest {
    @get:Rule
    val host = Host()

    private fun actions() = host.notification()!!.actions.map { it.title.toString() }

    @Test
    fun notificationPausesPlaysAndStopsAndThePlayButtonStartsItAgain() {
        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, true)
        // Opening the Toys tab starts the first lullaby at the toy settings' volume.
        host.launch().tap("Toys").run()
        val volume = AndroidApp.toySettings.volumeFloat
        val extras = host.notification()!!.extras
        assertEquals(listOf("Baby Games", "Lullabies are playing"), listOf(NotificationCompat.EXTRA_TITLE, NotificationCompat.EXTRA_TEXT).map { extras.getCharSequence(it).toString() })
        assertEquals(listOf("Pause", "Stop"), actions())
        assertEquals("lullaby_1 $volume", host.sounds.last())

        // Pausing from the notification must turn its first action into Play and the in-app button
        // back into the play image.
        host.command("notification Pause")
        assertEquals("silence", host.sounds.last())
        assertEquals(listOf("Play", "Stop"), actions())
        assertEquals("button_play", host.image("button_play"))
        host.command("notification Play")
        assertEquals("lullaby_1 $volume", host.sounds.last())
        assertEquals(listOf("Pause", "Stop"), actions())

        // The play button pauses and resumes too, and the notification's actions follow it.
        host.tap("button_play").run()
        assertEquals("silence", host.sounds.last())
        assertEquals(listOf("Play", "Stop"), actions())
        host.tap("button_play").run()
        assertEquals("lullaby_1 $volume", host.sounds.last())

        // Stop removes the notification and silences the music, yet the play button still restarts
        // both the lullaby and a new notification with Pause.
        host.command("notification Stop")
        assertNull(host.notification())
        assertEquals("silence", host.sounds.last())
        host.tap("button_play").run()
        assertEquals("lullaby_1 $volume", host.sounds.last())
        assertEquals(listOf("Pause", "Stop"), actions())
    }
}
