/*
 * Shows the splash layout and, in a coroutine on the main thread, refreshes app data from the
 * server at most once a day, using the IO dispatcher for the request. If nothing is stored
 * afterwards, it saves default AppData. It then waits until at least MIN_DELAY ms have passed
 * since the activity was created and opens MainActivity or AcceptPrivacyActivity, depending on
 * whether privacy was accepted.
 */
package sk.talberel.babygames.ui

import android.content.Intent
import android.os.Handler
import android.text.format.DateUtils

import com.google.gson.JsonObject

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sk.talberel.babygames.R
import sk.talberel.babygames.api.ApiFactory
import sk.talberel.babygames.api.AppData
import sk.talberel.babygames.utils.AppPreferences

class SplashActivity: TransparentStatusBarActivity() {

    companion object {
        const val MIN_DELAY = 500
        const val LAST_SERVER_UPDATE = "last_server_update"
    }

    /**
     * Captured when the activity object is built, before initActivity, so the whole fetch counts
     * toward MIN_DELAY.
     */
    private val startTime = System.currentTimeMillis()

    override fun initActivity() {
        setContentView(R.layout.activity_splash)

        GlobalScope.launch(Dispatchers.Main) {
            getAppData()
            startFirstActivity()
        }

    }

    private suspend fun getAppData() {
        /**
            Update app data only if last update was older than a day
         */
        if (AppPreferences.getLong(LAST_SERVER_UPDATE, 0L) + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
            withContext(Dispatchers.IO) {
                try {
                    val param = JsonObject()
                    param.addProperty("app", "sk.talberel.kidsgame")
                    val response = ApiFactory.apiService.getAppData(param)
                    // Only an "ok" status saves data and records the time; other statuses and
                    // caught exceptions leave the timestamp unchanged, so the next launch tries
                    // again.
                    if (response.status == "ok") {
                        response.data.save()
                        AppPreferences.setLong(LAST_SERVER_UPDATE, System.currentTimeMillis())
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
            If app data are empty, initialize with default values
         */
        if (AppPreferences.getString(AppData.PREFS_KEY).isNullOrBlank()) {
            // This runs after the fetch attempt, so fetched data wins and defaults are saved only
            // when nothing is stored.
            AppData().save()
        }

    }

    private fun startFirstActivity() {
        // If the fetch took 200 ms, the delay is 300 ms; if it took 2000 ms, max clamps the delay
        // to 0.
        val timeDiff = System.currentTimeMillis() - startTime
        Handler().postDelayed({
            startActivity(
                if (AppPreferences.getBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED)) {
                    Intent(this, MainActivity::class.java)
                } else {
                    Intent(this, AcceptPrivacyActivity::class.java)
                }
            )
            // finish removes the splash from the back stack, so pressing back does not return to
            // it.
            finish()
        }, max(0L, MIN_DELAY - timeDiff))
    }
}
