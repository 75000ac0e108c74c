/*
 * Shows five toy images and a skeleton image. Tapping a toy shakes it and plays its sound; tapping
 * the skeleton shakes all five toys and plays sound 6. onViewCreated builds each Toy from its
 * view, two drawables, its own shake animation and a zero-based index. While the fragment is
 * resumed, a self-rescheduling Handler callback swaps the image of a random toy every 1 to 3
 * seconds. onPause removes all pending callbacks, which stops the chain until the next onResume.
 */
package sk.talberel.babygames.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import kotlin.random.Random

import sk.talberel.babygames.AndroidApp
import sk.talberel.babygames.R
import sk.talberel.babygames.models.Toy

class MultiToysFragment : MainFragment() {

    /**
     * Used only for the random swap chain; onPause clears everything posted to it.
     */
    private val handler: Handler = Handler()
    /**
     * Filled in the order 1 to 5, so list index equals i - 1. startRandomAnimation depends on that
     * when it picks an index from 0 to 4.
     */
    private val toys: MutableList<Toy> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multi_toys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A recreated view gets its own toys; the old ones hold the destroyed view's images.
        toys.clear()
        val packName = requireContext().packageName
        // Toys 1 to 5 are looked up by name through the toy_image_N and toy_image_anim_N drawables
        // and the toy_image_N view id. A missing view makes the Toy constructor fail.
        for (i in 1..5) {
            val drawableImageId =
                resources.getIdentifier("toy_image_$i", "drawable", packName)
            val drawableAnimId = resources.getIdentifier(
                "toy_image_anim_$i",
                "drawable",
                packName
            )
            val toyView = view.findViewById<ImageView>(
                resources.getIdentifier(
                    "toy_image_$i",
                    "id",
                    packName
                )
            )

            // The last argument is the zero-based index, so toy_image_3 gets 2. Each toy loads its
            // own toy_shake animation instance.
            val toy = Toy(
                toyView,
                drawableImageId,
                drawableAnimId,
                AnimationUtils.loadAnimation(
                    requireContext(),
                    R.anim.toy_shake
                ), i - 1
            )

            // Each listener captures its own toy, so a tap affects only that one.
            toyView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    toy.animate()
                    toy.playSound()
                }
            })

            toys.add(toy)
        }

        val skeleton = view.findViewById<AppCompatImageView>(R.id.skeleton)
        skeleton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                for (toy in toys) {
                    toy.animate()
                }
                // The skeleton tap animates every toy but plays a single sound, number 6, at the
                // stored volume.
                AndroidApp.soundPool.playSound(6, AndroidApp.toySettings.volumeFloat)
            }
        })
    }

    // Swaps the image of a random toy after a random delay, then schedules the next swap
    private fun startRandomAnimation() {
        // The upper bounds are exclusive: the toy index is 0 to 4, matching the five toys, and the
        // delay is 1000 to 2999 ms.
        val randomToy = Random.nextInt(0, 5)
        val nextSwapMs = Random.nextLong(1000, 3000)

        // Each run posts the next one, so at most one swap is pending while the fragment is
        // resumed.
        handler.postDelayed(object : Runnable {
            override fun run() {
                toys[randomToy].swapImages()
                startRandomAnimation()
            }
        }, nextSwapMs)
    }

    override fun onResume() {
        super.onResume()
        // Depends on onViewCreated having filled toys before resume; an empty list would fail
        // inside run.
        startRandomAnimation()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every callback and message, which ends the swap chain.
        handler.removeCallbacksAndMessages(null)
    }
}
