package sk.talberel.babygames.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import sk.talberel.babygames.AndroidApp
import sk.talberel.babygames.R

/**
 * The pages in their order, each tab labelled from the array tabs. Only the page shown is resumed.
 */
class ViewPagerAdapter(fragmentManager: FragmentManager, private val pages: List<MainFragment>) :
    FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = pages[position]

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence =
        AndroidApp.context.resources.getStringArray(R.array.tabs)[position]
}
