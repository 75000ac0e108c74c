/*
 * Shows a single mouse toy that reacts to taps by swapping its image, playing its sound and
 * briefly pushing a spacer down by the large margin. A Handler then clears that margin 500 ms
 * later.
 */
package sk.talberel.babygames.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import sk.talberel.babygames.R
import sk.talberel.babygames.models.Toy

class SingleToyFragment : MainFragment() {

    private val mouseCircleHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_single_toy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mouse = Toy(requireView().findViewById(R.id.image_mouse), R.drawable.image_mouse, R.drawable.image_mouse_anim, null, 5)
        val marginLarge = resources.getDimensionPixelSize(R.dimen.margin_extra_large)

        requireView().findViewById<AppCompatImageView>(R.id.image_mouse).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                mouse.swapImages()
                mouse.playSound()

                // Dropping the pending reset makes rapid taps restart the 500 ms window; for
                // example, taps at 0 and 300 ms keep the margin until 800 ms instead of clearing
                // it at 500 ms.
                mouseCircleHandler.removeCallbacksAndMessages(null)


                // The same params object is changed and assigned back, because assigning
                // layoutParams is what makes the spacer lay out again with the new margin.
                val params = requireView().findViewById<Space>(R.id.mouse_circle_spacer).layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, marginLarge,0,0)
                requireView().findViewById<Space>(R.id.mouse_circle_spacer).layoutParams = params

                // The delayed reset reuses the params captured for this tap and sets all margins
                // back to zero.
                mouseCircleHandler.postDelayed({
                    params.setMargins(0,0,0,0)
                    view.findViewById<Space>(R.id.mouse_circle_spacer).layoutParams = params
                }, 500)
            }
        })

    }
}
