/*
 * Gives the door screens the shared analytics object, and builds the door fragment's view from
 * fragment_open_door. The close button finishes the whole host activity, not just this fragment.
 */
package com.zalletra.doorlock.integration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalletra.R
import com.zalletra.common.keys.StatisticConstants
import doorlock.sdk.DoorLock

object OpenDoorAnalytics {
    val analytics get() = StatisticConstants.analytics
}

/** Asks the room's door lock to open and shows its answer. */
class OpenDoorFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_open_door, container, false).apply {
            val message = findViewById<TextView>(R.id.door_message)
            findViewById<View>(R.id.door_open).setOnClickListener {
                // The answer is written only while the fragment is still added, so a reply that
                // arrives after it is removed is dropped.
                DoorLock(context).open { _, answer -> if (isAdded) message.text = answer }
            }
            findViewById<View>(R.id.door_close).setOnClickListener { activity?.finish() }
        }
}
