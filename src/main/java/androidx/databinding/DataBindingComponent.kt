// Stands in for the interface that the data-binding compiler generates for binding adapters; this
// app has none, so it is empty. That compiler runs only inside the Android Gradle plugin.
package androidx.databinding

interface DataBindingComponent
