/* Stand-in for the host's mine-tab banner delegate: i reads the banner's data, i0 writes it. */
package com.kugou.android.ads.mine.dynamicbannerad

import standin.HostEvents

class MineAdBannerMainDelegate {
    fun i(source: Any?): Any? {
        HostEvents.did("i read banner data")
        return "banner from $source"
    }

    fun i0(data: Any?) = HostEvents.did("i0 wrote banner")
}
