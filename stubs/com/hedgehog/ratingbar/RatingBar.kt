// Stand-in for the hedgehog rating bar widget, which is not served here: it shows the stars as text,
// filled, half and empty, out of five.
package com.hedgehog.ratingbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

class RatingBar(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        setTextColor(Color.rgb(0xFF, 0x8F, 0x00))
    }

    fun setStar(star: Float) {
        val full = star.toInt()
        val half = if (star - full >= 0.5f) "½" else ""
        text = "★".repeat(full) + half + "☆".repeat(5 - full - half.length)
    }
}
