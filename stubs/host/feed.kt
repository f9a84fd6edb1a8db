/* Stand-in for the host's feed beans: a plain one, an ad bean by name, one whose module is an ad. */
package com.kugou.android.app.newtingtab.bean

open class SongBean(private val module: String = "song")

class BannerAdBean : SongBean("banner")

class PromoBean : SongBean("promo_ad")
