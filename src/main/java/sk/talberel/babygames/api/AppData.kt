/*
 * Keeps ad display flags and counters as one JSON preference value. get() loads the stored copy,
 * and save() writes the current one back, so changes to the counter fields persist only after
 * save().
 */
package sk.talberel.babygames.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import sk.talberel.babygames.utils.AppPreferences

data class AppData(
    @SerializedName("displayInterstitialAd")
    val displayInterstitialAd: Boolean = true,
    @SerializedName("displayAdBanner")
    val displayBannerAd: Boolean = true,
    @SerializedName("startAdFrequency")
    val interstitialAdBootFrequency: Int = 1,
    @SerializedName("adFrequency")
    val interstitialAdFrequency: Int = 1,
    var interstitialAdBootCounter: Int = 1,
    var interstitialAdCounter: Int = 1
) {

    fun save() {
        val json = Gson().toJson(this)
        AppPreferences.setString(PREFS_KEY, json)
    }


    companion object {
        const val PREFS_KEY = "app_data"
        fun get(): AppData {
            val string = AppPreferences.getString(PREFS_KEY)
            // When nothing is stored, the constructor defaults apply: both ads are shown and every
            // frequency and counter is 1.
            return if (string.isNullOrEmpty()) {
                AppData()
            } else {
                Gson().fromJson(string, AppData::class.java)
            }
        }
    }

    inner class Response(val status: String, val data: AppData)

}
