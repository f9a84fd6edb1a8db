/* Stand-in for the host's comment page, which requests comment ads with ZT and writes them with cU and dU. */
package com.kugou.android.app.player.comment

import com.kugou.android.ads.model.bean.a

import standin.HostEvents

class CommentADFragment {
    fun ZT() = HostEvents.did("ZT requested comment ads")

    fun cU(ad: a.b) = HostEvents.did("cU wrote comment ad")

    fun cU(text: String) = HostEvents.did("cU wrote comment text $text")

    fun dU(ad: a.e) = HostEvents.did("dU wrote comment ad")
}
