package sk.talberel.babygames

import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        println("PROBE now=" + System.currentTimeMillis() + " uptime=" + SystemClock.uptimeMillis() + " app=" + AndroidApp.context)
    }
}
