/*
 * Only the height limit changes; the width is measured as given.
 */
package com.seltaria.thairecipes

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

/** An ExpandableListView that measures its full height, so every row shows inside a scrolling parent. */
class NonScrollExpandableListView(context: Context, attrs: AttributeSet?) : ExpandableListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size has to fit below the two mode bits, hence the shift; AT_MOST with that size
        // lets the list grow as tall as all its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
