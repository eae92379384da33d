/*
 * Sets up the home screen of a HomeActivity in two steps. setup inflates the layout, picks how the
 * shortcut list is laid out and collects the ad views. setupAdapter runs once the entity config
 * has loaded: it fills in the entity's name and attaches the activity's shortcut adapter. setup
 * must run first, because setupAdapter reads shortcutsView and views of the inflated layout.
 */
package com.zalletra.home.v2

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalletra.R
import com.zalletra.app.EntityConfig
import com.zalletra.app.NavBar
import com.zalletra.home.HomeActivity
import android.view.View

/** Builds the home: the entity's name and its shortcuts, as a titled list in sections or as a grid. */
class NewHomeManager(private val activity: HomeActivity, private val useSections: Boolean) {
    fun setup() {
        activity.setContentView(R.layout.activity_home)
        activity.shortcutsView = activity.findViewById<RecyclerView>(R.id.shortcuts).apply {
            // With sections the shortcuts form a one-column list; otherwise they fill a grid of
            // three columns.
            layoutManager = if (useSections) LinearLayoutManager(activity) else GridLayoutManager(activity, 3)
        }
        activity.findViewById<View>(R.id.section_title).visibility = if (useSections) View.VISIBLE else View.GONE
        activity.adViews = listOf(activity.findViewById(R.id.ad_view))
    }

    fun setupAdapter(loaded: EntityConfig.Status.Loaded) {
        activity.findViewById<TextView>(R.id.entity_name).text = loaded.entity.name
        HomeActivity.placeLogoOnNavbar(activity.findViewById<NavBar>(R.id.navbar), null)
        // If setup never ran, shortcutsView is null and no adapter is attached.
        activity.shortcutsView?.adapter = activity.shortcutsViewAdapter
    }
}
