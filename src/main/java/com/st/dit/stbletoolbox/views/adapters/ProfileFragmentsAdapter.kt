/*
 * Builds the pages of a view pager for one service of a peripheral. At construction it reads the
 * service from the application store. It adds a profile page only when that service has a
 * non-default profile, and it always adds a details page last. Page titles come from position
 * alone: the last page is Details and any earlier page is Profile. updateFragments takes the
 * expand value from the page with the given title and copies it to every CommonProfileFragment
 * page.
 */
package com.st.dit.stbletoolbox.views.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.st.dit.etnablemodule.profiles.EtnaBLEDefaultProfile
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.fragments.CommonProfileFragment
import com.st.dit.stbletoolbox.fragments.ProfilesFragmentsFactory

class ProfileFragmentsAdapter(
    private val context: Context, private val fm: FragmentManager, macAddress: String,
    val serviceId: String, private val onExpand: (Boolean) -> Unit
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    private val fragments: MutableList<Fragment> = arrayListOf()
    private val fragmentsFactory = ProfilesFragmentsFactory(macAddress, serviceId, onExpand)
    private var mCurrentPosition = -1

    init {
        val service = BLEApplication.instance.applicationStore.getService(macAddress,serviceId)
        // The profile page is only added when the service has a specific, non-default profile
        val profile = service?.profile
        // A null service or profile gives a single-page pager holding only the details page.
        if (profile != null && profile !is EtnaBLEDefaultProfile) {
            fragments.add(fragmentsFactory.instantiateForProfile())
        }
        // Kept last so that the count - 1 check in getPageTitle labels it Details; count is
        // therefore 1 or 2.
        fragments.add(fragmentsFactory.instantiateDefaultProfile())
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        mCurrentPosition = position
        return fragments[position]
    }

    fun removeFragments() {
        for (fragment in fragments) {
            try {
                // Each removal commits on its own, and a failure is swallowed so the remaining
                // fragments are still removed.
                fm.beginTransaction().remove(fragment).commit()
            } catch (e: Exception) {}
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == count - 1) {
            context.getString(R.string.details)
        } else {
            context.getString(R.string.profile)
        }
    }

    /**
     * Compares the title against each page's computed title; with two pages, the profile string
     * maps to 0 and the details string maps to 1.
     */
    private fun getPositionByTitle(title: String): Int {
        for (i in 0 until count) {
            if (title == getPageTitle(i)) {
                return i
            }
        }
        // An unmatched title falls back to the first page.
        return 0
    }

    fun updateFragments(text: String) {
        val fragment = fragments.get(getPositionByTitle(text))
        // Only a CommonProfileFragment source is used; if the titled page is any other fragment,
        // no page is changed.
        if (fragment is CommonProfileFragment) {
            for (f in fragments) {
                if (f is CommonProfileFragment) {
                    f.updateExpandValue(fragment.getExpandValue())
                }
            }
        }
    }
}
