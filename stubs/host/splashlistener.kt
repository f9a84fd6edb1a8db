/* Stand-in for the ad SDK's operation splash listener. */
package com.tencentmusic.ad.integration.operationsplash.operationSplash.controller

import com.qq.e.tg.splash.SplashOrder
import com.tencentmusic.ad.integration.error.AdError
import com.tencentmusic.ad.integration.operationsplash.operationSplash.TMEOperSplashAdAsset

interface TMEOperSplashAdListener {
    fun onNoAD(error: AdError)

    fun onADFetch(asset: TMEOperSplashAdAsset)

    fun onADFetchWithResult(order: SplashOrder)
}
