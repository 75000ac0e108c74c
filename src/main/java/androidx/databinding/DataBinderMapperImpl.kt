// Stands in for the mapper that the data-binding compiler generates, which DataBindingUtil loads
// by this name; that compiler runs only inside the Android Gradle plugin.
package androidx.databinding

import android.view.View
import sk.talberel.babygames.R
import sk.talberel.babygames.databinding.ActivityMainBinding

class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.activity_main) ActivityMainBinding(bindingComponent, view) else null

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
