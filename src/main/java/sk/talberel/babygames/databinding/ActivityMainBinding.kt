// Stands in for the binding class that the data-binding compiler generates from activity_main;
// that compiler runs only inside the Android Gradle plugin. It binds what the layout's
// expressions would: the play and lock images, the controls hidden while locked, the volume.
package sk.talberel.babygames.databinding

import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import sk.talberel.babygames.BR
import sk.talberel.babygames.R
import sk.talberel.babygames.models.ToySettings

/**
 * Passes 1 as the number of observed local fields, because the settings object is registered as
 * field 0, and its property changes come back through onFieldChange.
 */
class ActivityMainBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 1) {

    private val buttonPlay: ImageButton = root.findViewById(R.id.button_play)
    private val buttonLock: ImageButton = root.findViewById(R.id.button_lock)
    private val buttonVolume: ImageButton = root.findViewById(R.id.button_volume)
    private val buttonSettings: ImageButton = root.findViewById(R.id.button_settings)
    private val seekBarVolume: SeekBar = root.findViewById(R.id.seek_bar_volume)
    private var dirty = false

    var settings: ToySettings? = null
        set(value) {
            // Registers slot 0 for the new object, replacing what the previous settings held
            // there, so that later changes to it mark this binding dirty.
            updateRegistration(0, value)
            field = value
            invalidateAll()
        }

    init {
        // Tags the root view so that DataBindingUtil can find this binding again from that view.
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != BR.settings) return false
        settings = value as ToySettings?
        return true
    }

    /**
     * Any change to the observed settings marks every view dirty, whichever field changed;
     * returning true asks the base class to schedule a rebind.
     */
    override fun onFieldChange(localFieldId: Int, value: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun executeBindings() {
        // Clears the flag first; with no settings the views keep what they last showed.
        dirty = false
        val settings = settings ?: return
        // Locking uses GONE rather than INVISIBLE, so play, volume and settings take no space,
        // while the lock button stays to show its locked image.
        val visibility = if (settings.locked) View.GONE else View.VISIBLE
        buttonPlay.setImageResource(if (settings.playing) R.drawable.button_pause else R.drawable.button_play)
        buttonLock.setImageResource(if (settings.locked) R.drawable.button_locked else R.drawable.button_lock)
        buttonPlay.visibility = visibility
        buttonVolume.visibility = visibility
        buttonSettings.visibility = visibility
        // The volume goes straight into the seek bar's progress, so both share the same scale.
        seekBarVolume.progress = settings.volume
    }
}
