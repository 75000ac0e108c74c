/*
 * Shows a randomly chosen three-digit code inside the description text and asks the user to type
 * it in with on-screen digit buttons. Each digit tap appends to the exit_code field, and backspace
 * removes the last character. On the third digit the entry is checked. A match dismisses the
 * dialog after a short delay and calls the listener's onSuccess. A mismatch plays a shake
 * animation, and when that animation ends the field is cleared for another try.
 */
package sk.talberel.babygames.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.text.HtmlCompat
import kotlin.math.max
import kotlin.random.Random
import sk.talberel.babygames.R

class UnlockDialog(context: Context, private val unlockDialogListener: UnlockDialogListener) : Dialog(context), View.OnClickListener {
    /**
     * The upper bound is exclusive, so the code ranges from 100 to 998 and always has exactly
     * three digits, matching the three-character limit in onClick.
     */
    private val exitCode = Random.nextInt(100, 999)
    private val shakeAnim: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.unlock_dialog)

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Digit buttons are resolved by their resource names digit_0 .. digit_9
        for (i in 0..9) {
            val id = context.resources.getIdentifier("digit_$i", "id", context.packageName)
            // All ten digit buttons share this dialog's onClick, which appends the tapped button's
            // own text.
            findViewById<TextView>(id).setOnClickListener(this)
        }

        findViewById<AppCompatImageButton>(R.id.backspace).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // max(0, ...) keeps the end index from going negative, so backspace on an empty
                // field leaves it empty instead of throwing.
                findViewById<TextView>(R.id.exit_code).text = findViewById<TextView>(R.id.exit_code).text.subSequence(0, max(0, findViewById<TextView>(R.id.exit_code).text.length - 1)).toString()
            }
        })

        // The code fills the format argument of the string resource, and the result is parsed as
        // HTML in legacy mode (flags 0).
        findViewById<TextView>(R.id.description).text = HtmlCompat.fromHtml(context.getString(R.string.unlock_app_text, exitCode), 0)

        shakeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Clearing only after the shake keeps the wrong entry visible while the field
                // shakes.
                findViewById<TextView>(R.id.exit_code).text = ""
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    override fun onClick(view: View) {
        if (view is TextView) {
            // Input stops at three characters, which also blocks typing during the shake until the
            // field is cleared. For example, with "12" shown, tapping "3" gives "123", and that
            // entry is then compared with the code.
            if (findViewById<TextView>(R.id.exit_code).text.length < 3) {
                findViewById<TextView>(R.id.exit_code).text = findViewById<TextView>(R.id.exit_code).text.toString() + view.text

                if (findViewById<TextView>(R.id.exit_code).text.length == 3) {
                    if (findViewById<TextView>(R.id.exit_code).text == exitCode.toString()) {
                        // The Handler binds to the calling thread's looper. The 250 ms delay
                        // leaves the completed entry on screen before the dialog closes and the
                        // listener runs.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                dismiss()
                                unlockDialogListener.onSuccess()
                            }
                        }, 250)
                    } else {
                        findViewById<TextView>(R.id.exit_code).startAnimation(shakeAnim)
                    }
                }
            }
        }
    }

    interface UnlockDialogListener {
        fun onSuccess()
    }
}
