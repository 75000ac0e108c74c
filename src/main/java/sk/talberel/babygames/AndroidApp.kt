/*
 * Sets up process-wide state at startup and ties the shared sound pool to app visibility. onCreate
 * stores the context and the loaded settings in companion fields, then observes the process
 * lifecycle so that a new SoundPool is built on each start and released on each stop.
 */
package sk.talberel.babygames

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import sk.talberel.babygames.models.ToySettings
import sk.talberel.babygames.utils.SoundPool

class AndroidApp : MultiDexApplication(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()
        context = this
        toySettings = ToySettings.get()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppOnBackground() {
        soundPool.release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppOnForeground() {
        soundPool = SoundPool(this, ToySettings.SOUND_LIST)
    }


    companion object {
        lateinit var context: Context
            private set
        /**
         * Reading this before the first start event throws, because it is lateinit.
         */
        lateinit var soundPool: SoundPool
        lateinit var toySettings: ToySettings
    }
}
