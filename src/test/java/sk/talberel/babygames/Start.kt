// The README's start: Robolectric runs the app through Host, which prints each screen until the
// app waits for the user; then each line of input is a tap or another command of Host.command.
package sk.talberel.babygames

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val host = Host(print = true)

    @Test
    fun start() {
        host.launch()
        generateSequence(::readLine).forEach { line ->
            runCatching { host.command(line) }.onFailure { println("?? ${it.message}") }
        }
    }
}
