package sk.talberel.babygames

import android.widget.ImageView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.talberel.babygames.utils.AppPreferences

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @get:Rule
    val host = Host()

    @Test
    fun debug() {
        AppPreferences.setBoolean("privacy_accepted", true)
        host.launch()
        if (host.find("toy_image_1") == null) host.tap("Toys")
        val v = host.find("toy_image_1") as ImageView
        v.performClick()
        for (i in 0..60) {
            host.run(10)
            println("T $i " + v.resources.getResourceEntryName(shadowOf(v.drawable).createdFromResId) + " anim=" + v.animation)
        }
        println(host.sounds)
    }
}
