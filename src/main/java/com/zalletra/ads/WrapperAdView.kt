/*
 * A centred text view that init sets up once with the ad text and the ad background. refreshes
 * only goes up, by one for each willReappear call, and code outside the class can read it but not
 * set it.
 */
package com.zalletra.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.zalletra.R

/**
 * Stand-in for the ad banner: ad services are not part of this build, so it shows a plain placeholder
 * and counts the times it would have asked for a new ad.
 */
class WrapperAdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    var refreshes = 0
        private set

    init {
        gravity = Gravity.CENTER
        setText(R.string.ad)
        setBackgroundResource(R.color.ad_background)
    }

    fun willReappear() {
        refreshes++
    }
}
