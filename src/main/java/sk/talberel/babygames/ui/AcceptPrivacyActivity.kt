/*
 * Shows the privacy-consent screen and records the user's cookie choices before opening the main
 * screen. A link in the second privacy text is rewritten to open a cookie-settings dialog instead
 * of a URL. The dialog's checkboxes write the analytics and marketing preferences and update
 * Firebase Analytics immediately. The Next button grants both kinds of consent unless the dialog
 * was saved, then stores PRIVACY_ACCEPTED and moves on to MainActivity.
 */
package sk.talberel.babygames.ui

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import sk.talberel.babygames.R
import sk.talberel.babygames.utils.AppPreferences.setBoolean

class AcceptPrivacyActivity : TransparentStatusBarActivity() {

    private var alertDialog: AlertDialog? = null
    /**
     * Becomes true only through the dialog's Save button. While it is false, Next enables
     * analytics and marketing.
     */
    private var customCookiesSettings = false
    /**
     * The dialog's list, used to tick or untick the other row so the checkboxes stay consistent
     * with the rules in the listener.
     */
    private var listView: ListView? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun initActivity() {
        setContentView(R.layout.activity_accept_privacy)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val spannableString = SpannableStringBuilder(getText(R.string.privacy_policy_text_2))
        spannableString.getSpans(0, spannableString.length, URLSpan::class.java)
            .forEach {
                // Only a link whose target is "cookies_settings" is swapped for a clickable span
                // at the same range with the same flags. Other links keep opening as URLs.
                if (it.url == "cookies_settings") {
                    spannableString.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // The dialog is built lazily on the first tap and then reused, so
                                // the choices made in it persist between openings.
                                if (alertDialog == null) {
                                    buildAlertDialog()
                                }
                                alertDialog?.show()
                            }
                        }, spannableString.getSpanStart(it),
                        spannableString.getSpanEnd(it), spannableString.getSpanFlags(it)
                    )
                    spannableString.removeSpan(it)
                }
            }
        findViewById<TextView>(R.id.privacy_text_2).text = spannableString
        // LinkMovementMethod is needed for clickable spans to receive taps.
        findViewById<TextView>(R.id.privacy_text_2).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.privacy_text).movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.button_next).setOnClickListener {
            // Skipped once the dialog was saved, so Next does not overwrite the user's own
            // choices.
            if (!customCookiesSettings) {
                setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, true)
                setBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED, true)
                firebaseAnalytics.setUserProperty("allow_personalized_ads", "true")
                firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            }
            setBoolean(PRIVACY_ACCEPTED, true)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun buildAlertDialog() {
        // Both preferences start false to match the dialog's initial unchecked state, which is the
        // all-false BooleanArray(2).
        setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, false)
        setBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED, false)
        alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.cookies_settings)
            .setMultiChoiceItems(
                resources.getStringArray(R.array.cookies_settings),
                BooleanArray(2)
            ) { _, i, checked ->
                if (i == 0) {
                    setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, checked)
                    // Marketing depends on analytics. Unticking analytics also turns off
                    // marketing, and if that row is still ticked, a simulated click unticks it.
                    // That click runs this listener again for row 1 with checked = false.
                    if (!checked) {
                        setBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED, false)
                        listView.let {
                            if (it != null && it.isItemChecked(1)) {
                                it.performItemClick(it, 1, 0)
                            }
                        }
                        firebaseAnalytics.setUserProperty("allow_personalized_ads", "false")
                    }
                    firebaseAnalytics.setAnalyticsCollectionEnabled(checked)
                } else {
                    setBoolean(SettingsActivity.MARKETING_COOKIES_ENABLED, checked)
                    // Ticking marketing forces analytics on. If row 0 is unticked, a simulated
                    // click ticks it, which runs this listener again for row 0 with checked =
                    // true.
                    if (checked) {
                        firebaseAnalytics.setUserProperty("allow_personalized_ads", "true")
                        firebaseAnalytics.setAnalyticsCollectionEnabled(true)

                        setBoolean(SettingsActivity.ANALYTICAL_COOKIES_ENABLED, true)
                        listView.let {
                            if (it != null && !it.isItemChecked(0)) {
                                it.performItemClick(it, 0, 0)
                            }
                        }
                    } else {
                        firebaseAnalytics.setUserProperty("allow_personalized_ads", "false")
                    }
                }
            }
            .setCancelable(false)
            .setPositiveButton(R.string.save) { _, _ ->
                customCookiesSettings = true
            }
            .create()
        // This can only be captured after create(), because the list belongs to the built dialog.
        listView = alertDialog?.listView
    }

    companion object {
        const val PRIVACY_ACCEPTED = "privacy_accepted"
    }
}
