// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: a grey banner-sized view
// whose every load succeeds, with no ad in it.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Always 50 dp tall, whatever the layout asks for; the real AdView takes its size from its
     * adSize attribute.
     */
    val adSize = AdSize(50)
    private var adListener: AdListener? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), adSize.getHeightInPixels(context))
    }

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    /** A real load ends later, so the listener hears of it after this call returns. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun destroy() {}

    fun pause() {}

    fun resume() {}
}

class AdSize(private val heightDp: Int) {
    fun getHeightInPixels(context: Context) = (heightDp * context.resources.displayMetrics.density).toInt()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

/** Loads at once and shows nothing; a shown ad is used up until the next load. */
class InterstitialAd(context: Context) {
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {}

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
    }
}
