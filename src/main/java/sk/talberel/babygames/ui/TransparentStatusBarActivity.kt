/*
 * Base activity whose onCreate runs initActivity, then the onInitAdClosed hook, then makes the
 * window's status bar transparent.
 */
package sk.talberel.babygames.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import sk.talberel.babygames.utils.setTransparentStatusBar

abstract class TransparentStatusBarActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivity()
        onInitAdClosed()
        window.setTransparentStatusBar()
    }

    abstract fun initActivity()

    /**
     * Does nothing by default; subclasses may override it.
     */
    open fun onInitAdClosed() {

    }

}
