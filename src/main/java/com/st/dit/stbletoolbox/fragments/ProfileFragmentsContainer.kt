/*
 * Shows the profile pages for one peripheral and service in a pager, with a tab strip above it.
 * onCreateView inflates the layout, finds the pager and tabs, and attaches the tab listener.
 * onViewCreated then builds the adapter from the constructor arguments, binds the tabs to the
 * pager, and hides the tabs when there is only one page. When a tab is left, its title goes to the
 * adapter's updateFragments, and detaching calls removeFragments on the same adapter.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.views.CustomViewPager
import com.st.dit.stbletoolbox.views.adapters.ProfileFragmentsAdapter

class ProfileFragmentsContainer(
    private val peripheralMacAddress: String,
    private val serviceId: String,
    private val onExpand: (Boolean) -> Unit
) : Fragment() {

    private lateinit var rootView: ViewGroup
    private lateinit var profileViewPager: ViewPager
    private var adapter: ProfileFragmentsAdapter? = null
    private lateinit var tabLayout: TabLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
                R.layout.peripheral_details_profile_layout,
                container,
                false
            ) as ViewGroup
        profileViewPager = rootView.findViewById<CustomViewPager>(R.id.profile_view_pager)
        tabLayout = rootView.findViewById(R.id.profile_tab_layout)
        // The listener is an inner class so it can read adapter, which stays null until
        // onViewCreated runs; its null-safe calls cover tab events that arrive before then.
        tabLayout.addOnTabSelectedListener(TabLayoutChangeListener())
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout.setupWithViewPager(profileViewPager)
        // The !! operators throw if the fragment has no context or manager, so this relies on
        // being called while attached.
        adapter = ProfileFragmentsAdapter(context!!, fragmentManager!!, peripheralMacAddress, serviceId, onExpand)
        profileViewPager.adapter = adapter
        profileViewPager.adapter?.notifyDataSetChanged()
        // With one page the tab strip is GONE; with two or more it is VISIBLE.
        tabLayout.visibility = if (adapter!!.count > 1) View.VISIBLE else View.GONE
    }

    override fun onDetach() {
        // If the view was never created, adapter is still null and removeFragments is skipped.
        adapter?.removeFragments()
        super.onDetach()
    }
    inner class TabLayoutChangeListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // Not used
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            // A tab with no text triggers no update.
            tab.text?.let { adapter?.updateFragments(it.toString()) }
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Not used
        }
    }
}
