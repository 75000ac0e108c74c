/*
 * Drives the first-run consent screen, its cookies dialog and the settings screen through Host,
 * and checks both the ticks on screen and the stored preferences. Each test starts with privacy
 * unaccepted and both cookie flags off, launches the app, and taps views by their visible text or
 * view id. The cascades helper is shared by the dialog and the settings fragment: it takes a
 * function that reads the shown ticks, and compares them with the stored flags, always in
 * analytical, marketing order.
 */
package sk.talberel.babygames

import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.talberel.babygames.ui.AcceptPrivacyActivity
import sk.talberel.babygames.ui.MainActivity
import sk.talberel.babygames.ui.SettingsActivity
import sk.talberel.babygames.utils.AppPreferences

/** The consent screen and its cookies dialog, and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule
    val host = Host()

    /**
     * Reads the two stored flags in the same analytical, marketing order that rows and checks use,
     * so the lists compare item by item.
     */
    private fun stored() = listOf(
        AppPreferences.getBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED),
        AppPreferences.getBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED)
    )

    /** Marketing on turns analytical on, analytical off turns marketing off, as shown and as stored. */
    private fun cascades(shown: () -> List<Boolean>) {
        // Marketing must be off here: ticking it must switch both it and analytical on.
        host.tap("Marketing cookies").run()
        assertEquals(listOf(true, true), shown())
        assertEquals(listOf(true, true), stored())
        // Unticking analytical must then switch marketing off too, so both end off.
        host.tap("Analytical cookies").run()
        assertEquals(listOf(false, false), shown())
        assertEquals(listOf(false, false), stored())
    }

    /**
     * Reads the dialog's first two rows, taken as analytical then marketing.
     */
    private fun rows() = (host.dialog as AlertDialog).listView.let { listOf(it.isItemChecked(0), it.isItemChecked(1)) }

    @Before
    fun notYetAccepted() {
        // Gives every test the same start, whatever an earlier test stored.
        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, false)
        AppPreferences.setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, false)
        AppPreferences.setBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED, false)
    }

    @Test
    fun nextGrantsBothAndOpensMain() {
        // The policy link opens a web page by URL rather than an activity, so Host records it in
        // opened instead of starting it.
        host.launch().tap("privacy policy").run()
        assertEquals(listOf("https://service.example/privacy"), host.opened)
        // Next without opening the dialog accepts privacy and grants both cookie flags.
        host.tap("Next").run()
        assertTrue(host.activity is MainActivity)
        assertTrue(AppPreferences.getBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED))
        assertEquals(listOf(true, true), stored())
    }

    @Test
    fun cookiesDialogCascadesAndSaveKeepsTheChoice() {
        host.launch().tap("cookies settings").run()
        assertEquals(listOf(false, false), rows())
        cascades(::rows)
        // After the cascade both flags are off; ticking analytical alone and saving stores true,
        // false, and Next keeps that choice rather than granting both.
        host.tap("Analytical cookies").tap("Save").run().tap("Next").run()
        assertTrue(host.activity is MainActivity)
        assertEquals(listOf(true, false), stored())
    }

    @Test
    fun settingsShowTheStoredConsentAndCascade() {
        // With privacy accepted the launch reaches the main screen, and the stored analytical-only
        // choice must show in the settings checkboxes.
        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, true)
        AppPreferences.setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, true)
        host.launch().tap("button_settings").run()
        val fragment = (host.activity as SettingsActivity).supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        fun checks() = listOf("analytical_cookies", "marketing_cookies")
            .map { fragment.findPreference<CheckBoxPreference>(it)!!.isChecked }
        assertEquals(listOf(true, false), checks())
        cascades(::checks)
        // Navigate up is the toolbar's up button description; it must finish settings and return
        // to MainActivity.
        host.tap("Navigate up").run()
        assertTrue(host.activity is MainActivity)
    }
}
