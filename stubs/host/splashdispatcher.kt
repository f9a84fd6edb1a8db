/* Stand-in for the host's splash ad dispatcher ce.f; a closed one refuses onNoAD. */
package ce

import com.qq.e.tg.splash.SplashOrder
import com.tencentmusic.ad.integration.error.AdError
import com.tencentmusic.ad.integration.operationsplash.operationSplash.TMEOperSplashAdAsset
import com.tencentmusic.ad.integration.operationsplash.operationSplash.controller.TMEOperSplashAdListener

import standin.HostEvents

class f(private val closed: Boolean = false) : TMEOperSplashAdListener {
    override fun onNoAD(error: AdError) {
        check(!closed) { "dispatcher closed" }
        HostEvents.did("onNoAD ${error.code}")
    }

    override fun onADFetch(asset: TMEOperSplashAdAsset) = HostEvents.did("onADFetch showed splash ad")

    override fun onADFetchWithResult(order: SplashOrder) = HostEvents.did("onADFetchWithResult showed splash ad")
}
