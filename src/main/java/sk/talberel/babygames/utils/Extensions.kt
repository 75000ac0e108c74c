/*
 * Makes a window's status bar transparent and lets the content layout extend underneath it.
 */
package sk.talberel.babygames.utils

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

fun Window.setTransparentStatusBar() {
    val layoutParams = attributes

    // Before Lollipop only the translucent flag is available. Later versions clear that flag and
    // set the status bar color directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
    } else {
        layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        statusBarColor = Color.TRANSPARENT
    }

    attributes = layoutParams
    // This replaces any system UI visibility bits set earlier.
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}
