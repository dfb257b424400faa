// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): an empty view usable in layouts;
// loadAd records the request in loadedRequest and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var loadedRequest: AdRequest? = null
        private set

    fun loadAd(adRequest: AdRequest) {
        loadedRequest = adRequest
    }
}
