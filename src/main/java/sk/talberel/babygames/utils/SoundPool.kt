/*
 * Wraps the platform sound pool and loads the given raw resources at construction. The sounds list
 * holds the load ids in the same order as resourceIds, so playSound takes a position in that list.
 * release frees the pool, and after that playSound does nothing.
 */
package sk.talberel.babygames.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build

class SoundPool(private val context: Context, private val resourceIds: List<Int>) {
    private var soundPool: android.media.SoundPool? = null
    private val sounds: MutableList<Int> = ArrayList()

    init {
        // Lollipop and later use the attribute-based builder. Older versions use the legacy
        // constructor with at most 6 simultaneous streams.
        soundPool = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            android.media.SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build()
        } else {
            android.media.SoundPool(6, AudioManager.STREAM_MUSIC, 0)
        }

        loadSounds()
    }

    private fun loadSounds() {
        if (soundPool != null) {
            for (resourceId in resourceIds) {
                // load returns a sound id right away but decodes asynchronously, so playing too
                // soon after construction may produce no sound.
                sounds.add(soundPool!!.load(context, resourceId, 1))
            }
        }
    }

    fun playSound(index: Int, volume: Float) {
        if (soundPool != null) {
            // An index outside resourceIds throws. Both channels get the same volume, with
            // priority 1, no looping and normal rate.
            soundPool!!.play(sounds[index], volume, volume, 1, 0, 1f)
        }
    }

    fun release() {
        soundPool?.release()
        soundPool = null
    }
}
