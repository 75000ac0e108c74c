/*
 * Links one toy's ImageView to its idle and active drawables, its optional animation and its sound
 * index. swapImages and animate each show the active drawable for a while and then restore the
 * idle one, either by timer or when the animation ends. playSound goes through the shared
 * AndroidApp pool at the current settings volume.
 */
package sk.talberel.babygames.models

import android.os.Handler
import android.view.animation.Animation
import android.widget.ImageView
import androidx.annotation.DrawableRes
import sk.talberel.babygames.AndroidApp

data class Toy(
    val imageView: ImageView,
    @DrawableRes val imageResId: Int,
    @DrawableRes val imageAnimResId: Int,
    val animation: Animation?,
    val soundIndex: Int
) {
    /**
     * Handler() binds to the constructing thread's Looper, so a Toy must be created on a thread
     * that has one.
     */
    private val handler = Handler()

    fun swapImages() {
        // Dropping any pending restore gives repeated taps a full 500 ms of the active image each,
        // instead of letting an earlier timer cut it short.
        handler.removeCallbacksAndMessages(null)
        imageView.setImageResource(imageAnimResId)
        handler.postDelayed({
            imageView.setImageResource(imageResId)
        }, ANIM_DURATION)
    }

    fun animate() {
        imageView.animation?.cancel()
        animation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                imageView.setImageResource(imageResId)
            }

            override fun onAnimationStart(animation: Animation?) {
                imageView.setImageResource(imageAnimResId)
            }

        })
        imageView.startAnimation(animation)
    }

    fun playSound() {
        AndroidApp.soundPool.playSound(soundIndex, AndroidApp.toySettings.volumeFloat)
    }

    companion object {
        const val ANIM_DURATION = 500L
    }

}
