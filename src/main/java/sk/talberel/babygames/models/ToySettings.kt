/*
 * Holds the toy screen's volume, playback and lock state, and reports changes to data binding
 * through notifyPropertyChanged and to lifecycle observers through LiveData. Gson skips @Transient
 * fields, and volumeFloat has no backing field, so save() persists only volume under one
 * preference key. get() restores that value, or returns defaults when nothing is stored. The
 * companion also lists the raw sounds that AndroidApp loads into the shared pool.
 */
package sk.talberel.babygames.models

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import sk.talberel.babygames.BR
import sk.talberel.babygames.R
import sk.talberel.babygames.utils.AppPreferences

class ToySettings : BaseObservable() {
    var volume: Int = 50
        set(value) {
            field = value
            // setValue must run on the main thread, while the playing setter uses postValue and
            // can be called from any thread.
            volumeLiveData.value = value
        }

    @get:Bindable
    @Transient
    var playing: Boolean = true
        set(value) {
            field = value
            playingLiveData.postValue(value)
            notifyPropertyChanged(BR.playing)
        }
    @Transient
    @get:Bindable
    var locked = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.locked)
        }



    @Transient
    val volumeLiveData = MutableLiveData<Int>()

    @Transient
    val playingLiveData = MutableLiveData<Boolean>()

    @Transient
    val currentSong = MutableLiveData<Int>()

    val volumeFloat: Float get() {
        // Maps the 0–100 setting to a player volume; for example, 50 gives 0.5f.
        return volume / 100f
    }

    fun save() {
        val json = Gson().toJson(this)
        AppPreferences.setString(PREFS_KEY, json)
    }

    fun removeObservers(owner: LifecycleOwner) {
        volumeLiveData.removeObservers(owner)
        playingLiveData.removeObservers(owner)
    }


    companion object {
        private const val PREFS_KEY = "toy_settings"
        val SOUND_LIST = listOf(
            R.raw.toy_1,
            R.raw.toy_2,
            R.raw.toy_3,
            R.raw.toy_4,
            R.raw.toy_5,
            R.raw.toy_6,
            R.raw.ruttle
        )
        fun get(): ToySettings {
            val string =
                AppPreferences.getString(PREFS_KEY)
            return if (string.isNullOrBlank()) {
                ToySettings()
            } else {
                // The no-argument constructor runs the initializers, so the transient LiveData
                // fields exist after loading. Gson sets volume directly, though, which bypasses
                // its setter, so volumeLiveData stays empty until volume is assigned again.
                Gson().fromJson(string, ToySettings::class.java)
            }
        }
    }
}
