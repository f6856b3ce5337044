// Stand-in for the Google Mobile Ads SDK's AdSize, which no registry here serves: a banner's size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}
