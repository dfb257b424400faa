// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request with nothing in it.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
