/*
 * Exercises the main screen once consent was given. It covers toy taps that shake, sound and swap
 * images, the Mouse page, the tab backgrounds and lullabies, the volume panel, the lock and its
 * unlock code, and what is saved when the app leaves. Each test launches through Host first, then
 * reads state back by image resource names, by the recorded sounds and by finding views. A toy
 * sound is recorded as its name and the pool's left volume. Random image swaps are waited out or
 * polled for, since their timing varies.
 */
package sk.talberel.babygames

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.talberel.babygames.models.ToySettings
import sk.talberel.babygames.ui.AcceptPrivacyActivity
import sk.talberel.babygames.ui.MainActivity
import sk.talberel.babygames.ui.MultiToysFragment
import sk.talberel.babygames.ui.UnlockDialog
import sk.talberel.babygames.utils.AppPreferences

/** The toys, tabs, volume and lock of the main screen, opened as the app opens it once consent was given. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val host = Host()

    /**
     * Read afresh on each use, since the volume can change during a test.
     */
    private val volume get() = AndroidApp.toySettings.volumeFloat

    @Before
    fun accepted() {
        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, true)
        host.launch()
    }

    /**
     * True when any of the five toy images shows its animation frame, which a random swap also
     * causes.
     */
    private fun swapped() = (1..5).any { host.image("toy_image_$it") == "toy_image_anim_$it" }

    /** Waits out a random swap, whose end would restore a toy's image while it shakes. */
    private fun unswapped(): Host {
        // Polls at most 100 times, each run lasting at least 10 ms, and returns even if a swap
        // still shows.
        repeat(100) { if (swapped()) host.run(10) }
        return host
    }

    @Test
    fun toysShakeAndSoundAndSwapWhileThePageShows() {
        host.tap("Toys").run()
        // After 100 ms the tapped toy shows its animation frame, and its own sound was the last
        // one played.
        unswapped().tap("toy_image_3").run(100)
        assertEquals("toy_image_anim_3", host.image("toy_image_3"))
        assertEquals("toy_3 $volume", host.sounds.last())
        host.run()
        // The skeleton tap shakes all five toys at once and plays the ruttle sound.
        unswapped().tap("skeleton").run(100)
        assertEquals((1..5).map { "toy_image_anim_$it" }, (1..5).map { host.image("toy_image_$it") })
        assertEquals("ruttle $volume", host.sounds.last())
        host.run()
        assertTrue(swapSeen())
        // as a pager does with a page's view that it destroys and makes again
        val fragments = (host.activity as MainActivity).supportFragmentManager
        val page = fragments.fragments.first { it is MultiToysFragment }
        // Detaching and attaching recreate the page's view; swaps must still appear afterwards on
        // the new view.
        fragments.beginTransaction().detach(page).commitNow()
        fragments.beginTransaction().attach(page).commitNow()
        host.run()
        assertTrue(swapSeen())
    }

    private fun swapSeen(): Boolean {
        var seen = false
        // Up to 310 polls of at least 10 ms each give a swap over three seconds to show; seen
        // stays true once any poll caught one.
        repeat(310) { seen = seen || host.run(10).let { swapped() } }
        return seen
    }

    @Test
    fun mouseSwapsItsImageAndPushesTheSpacerFor500ms() {
        host.tap("Mouse").run()
        // The pager resumes only the page shown, so the toys page is not resumed while Mouse
        // shows.
        assertFalse((host.activity as MainActivity).supportFragmentManager.fragments.first { it is MultiToysFragment }.isResumed)
        host.tap("image_mouse").run(100)
        val spacer = host.activity.findViewById<View>(R.id.mouse_circle_spacer)
        assertEquals("image_mouse_anim", host.image("image_mouse"))
        // Straight after the tap, the spacer's top margin equals the extra large margin; 500 ms
        // later both the margin and the image are back at rest.
        assertEquals(host.activity.resources.getDimensionPixelSize(R.dimen.margin_extra_large),
            (spacer.layoutParams as ConstraintLayout.LayoutParams).topMargin)
        assertEquals("toy_6 $volume", host.sounds.last())
        host.run(500)
        assertEquals("image_mouse", host.image("image_mouse"))
        assertEquals(0, (spacer.layoutParams as ConstraintLayout.LayoutParams).topMargin)
        // Leaves while the 500 ms reset is still pending, so that path runs as Host closes the
        // activities.
        host.tap("image_mouse").command("back") // leaves the screen within the 500 ms
    }

    @Test
    fun tabsCrossFadeTheBackgroundAndSwitchTheLullabyWhilePlaying() {
        host.tap("Mouse").run()
        // Mouse shows bg_2 and plays the second lullaby; Toys brings back splash_bg and the first.
        assertEquals("bg_2", host.image("back_bg"))
        assertEquals("lullaby_2 $volume", host.sounds.last())
        host.tap("Toys").run()
        assertEquals("splash_bg", host.image("back_bg"))
        assertEquals("lullaby_1 $volume", host.sounds.last())
        // Once paused, switching tabs still changes the background but the music stays silent.
        host.tap("button_play").run().tap("Mouse").run()
        assertEquals("bg_2", host.image("back_bg"))
        assertEquals("silence", host.sounds.last())
    }

    @Test
    fun volumePanelSetsTheVolumeAndHides() {
        host.tap("Toys").run().tap("button_volume").run()
        // Progress 80 gives volume 0.8 to the music player and to later toy sounds, and the last
        // test turns 30 into 0.3, so progress counts hundredths of full volume.
        host.command("seek_bar_volume 80")
        assertEquals(0.8f, shadowOf(host.player).leftVolume)
        host.tap("toy_image_1").run()
        assertEquals("toy_1 0.8", host.sounds.last())
        // After a further 1500 ms the seek bar is gone; close_volume hides the panel at once.
        host.run(1500)
        assertNull(host.find("seek_bar_volume"))
        host.tap("button_volume").run().tap("close_volume").run()
        assertNull(host.find("seek_bar_volume"))
    }

    @Test
    fun lockHidesTheControlsUntilTheShownCodeIsTyped() {
        // Locking swaps the lock image and removes play, volume and settings from the views Host
        // can find.
        host.tap("button_lock").run()
        assertEquals("button_locked", host.image("button_lock"))
        assertEquals(listOf(null, null, null), listOf("button_play", "button_volume", "button_settings").map { host.find(it) })
        host.tap("button_lock").run()
        assertTrue(host.dialog is UnlockDialog)
        // The unlock dialog's description holds a three-digit code, which is read back with a
        // regex.
        val code = Regex("\\d{3}").find((host.find("description") as TextView).text)!!.value
        val typed = host.dialog!!.findViewById<TextView>(R.id.exit_code)
        (code.toInt() + 1).toString().forEach { host.tap("digit_$it") }
        host.run(100)
        assertEquals((code.toInt() + 1).toString(), typed.text.toString())
        // The wrong entry stays visible at 100 ms and is cleared by 600 ms.
        host.run(500)
        assertEquals("", typed.text.toString())
        // Backspace drops the last digit: 1, 2, backspace leaves 1, and a second backspace empties
        // the field before the real code is typed.
        host.tap("digit_1").tap("digit_2").tap("backspace")
        assertEquals("1", typed.text.toString())
        host.tap("backspace")
        code.forEach { host.tap("digit_$it") }
        // The right code closes the dialog and restores the lock image, and the pause image shows
        // the music still playing.
        host.run()
        assertNull(host.dialog)
        assertEquals("button_lock", host.image("button_lock"))
        assertEquals("button_pause", host.image("button_play"))
    }

    @Test
    fun volumeIsSavedOnStopAndSoundPoolFollowsTheForeground() {
        host.tap("Toys").run().tap("button_volume").run()
        // Sets volume 30, waits out the panel, taps the lock, then backs out of the app; the
        // stored settings then read volume 30, playing true and locked false.
        host.command("seek_bar_volume 30").command("wait 2500").command("button_lock").command("back")
        assertEquals(listOf(30, true, false), ToySettings.get().let { listOf(it.volume, it.playing, it.locked) })
        val sounds = host.sounds.size
        // With the app out of the foreground, a sound played through the pool must not reach what
        // Host records.
        AndroidApp.soundPool.playSound(0, 1f)
        host.run()
        assertEquals(sounds, host.sounds.size)
        // Launching again brings back the saved volume, so a toy plays at 0.3.
        host.launch().tap("Toys").run().tap("toy_image_2").run()
        assertEquals("toy_2 0.3", host.sounds.last())
    }
}
