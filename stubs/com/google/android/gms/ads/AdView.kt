// Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves: an ad service with no
// ad to give. It keeps the size, unit id and requests it is handed, and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var size: AdSize? = null
        private set
    val requests = mutableListOf<AdRequest>()

    fun setAdSize(adSize: AdSize) { size = adSize }

    fun loadAd(request: AdRequest) { requests.add(request) }
}
