/*
 * Hosts a settings screen whose preference fragment shows two consent checkboxes, analytical and
 * marketing, backed by flags in AppPreferences. The activity sets up the toolbar with an up arrow
 * and places the fragment in its container. The fragment reads the stored flags to set the initial
 * check states and then listens for changes. Each change writes the flag, updates Firebase
 * Analytics collection and the "allow_personalized_ads" user property, and keeps the two options
 * linked: turning analytical off also turns marketing off, and turning marketing on also turns
 * analytical on.
 */
package sk.talberel.babygames.ui

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.google.firebase.analytics.FirebaseAnalytics

import sk.talberel.babygames.R
import sk.talberel.babygames.utils.AppPreferences

class SettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * These are the AppPreferences keys, which differ from the preference keys
         * "analytical_cookies" and "marketing_cookies" that the fragment looks up.
         */
        const val MARKETING_COOKIES_ENABLED = "marketing_cookies_enabled"
        const val ANALYTICAL_COOKIES_ENABLED = "analytical_cookies_enabled"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // replace puts a new SettingsFragment into settings_container each time onCreate runs.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_container, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The toolbar up arrow acts as back and returns true so the event is consumed here.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The fragment registers itself as the change listener of both checkboxes, so one
     * onPreferenceChange handles both keys.
     */
    class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey)

            analytics = FirebaseAnalytics.getInstance(requireContext())

            // Check states are taken from the app's own flags rather than from whatever the
            // preference XML stored, so the checkboxes show what AppPreferences holds.
            analyticalCookiesEnabled = AppPreferences.getBoolean(ANALYTICAL_COOKIES_ENABLED)
            marketingCookiesEnabled = AppPreferences.getBoolean(MARKETING_COOKIES_ENABLED)

            analyticalCookies = findPreference("analytical_cookies")
            analyticalCookies?.let {
                it.onPreferenceChangeListener = this
                it.isChecked = analyticalCookiesEnabled
            }

            marketingCookies = findPreference("marketing_cookies")
            marketingCookies?.let {
                it.onPreferenceChangeListener = this
                it.isChecked = marketingCookiesEnabled
            }
        }

        private lateinit var analytics: FirebaseAnalytics
        private var analyticalCookiesEnabled = false
        private var marketingCookiesEnabled = false

        private var marketingCookies: CheckBoxPreference? = null
        private var analyticalCookies: CheckBoxPreference? = null

        /**
         * Always returns true, so the checkbox accepts every new value; values that are not
         * Boolean and unknown keys change nothing else.
         */
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            if (newValue is Boolean) {
                when (preference?.key) {
                    "analytical_cookies" -> {
                        analyticalCookiesEnabled = newValue
                        AppPreferences.setBoolean(ANALYTICAL_COOKIES_ENABLED, analyticalCookiesEnabled)

                        // Setting isChecked from code does not call this listener, so the linked
                        // flag and the ads property are written here directly.
                        if (!newValue) {
                            // turn off marketing preference as well
                            marketingCookies?.isChecked = false
                            AppPreferences.setBoolean(MARKETING_COOKIES_ENABLED, false)
                            analytics.setUserProperty("allow_personalized_ads", "false")
                        }
                        // Analytics collection follows the analytical choice both ways: unchecking
                        // stops it and checking starts it.
                        analytics.setAnalyticsCollectionEnabled(analyticalCookiesEnabled)
                    }
                    "marketing_cookies" -> {
                        marketingCookiesEnabled = newValue
                        AppPreferences.setBoolean(MARKETING_COOKIES_ENABLED, marketingCookiesEnabled)

                        // Marketing consent implies analytical consent, so collection is enabled
                        // and the analytical checkbox and flag are set too.
                        if (newValue) {
                            analytics.setUserProperty("allow_personalized_ads", "true")
                            analytics.setAnalyticsCollectionEnabled(true)

                            // if marketing preference is TRUE, turn on analytical preference as well
                            analyticalCookies!!.isChecked = true
                            AppPreferences.setBoolean(ANALYTICAL_COOKIES_ENABLED, true)
                        } else {
                            // Unchecking marketing only turns off personalized ads; the analytical
                            // flag and collection stay as they were.
                            analytics.setUserProperty("allow_personalized_ads", "false")
                        }

                    }
                }
            }
            return true
        }
    }
}
