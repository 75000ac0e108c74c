// Stands in for the BR class that the data-binding compiler generates from the @Bindable members
// and the layout variables; that compiler runs only inside the Android Gradle plugin.
package sk.talberel.babygames

object BR {
    const val locked = 1
    const val playing = 2
    const val settings = 3
}
