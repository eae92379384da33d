/*
 * A frame that holds a single title view filling it, with setters for the text colour and the
 * background colour.
 */
package com.zalletra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class NavBar(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var foregroundColor: Int = 0xFFFFFFFF.toInt()
        private set

    fun replaceTitle(view: View) {
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Only a TextView first child is recoloured. A view added later through replaceTitle keeps its
     * own colour, even though foregroundColor still holds the last value.
     */
    fun setForegroundColor(color: Int) {
        foregroundColor = color
        (getChildAt(0) as? TextView)?.setTextColor(color)
    }

    fun setBgColor(color: Int) = setBackgroundColor(color)
}
