/* Stand-in for the host's splash gate yk0.g, whose e says whether an operation splash shows. */
package yk0

import com.kugou.android.splash.entity.v4.SplashV4

import standin.HostEvents

class g {
    fun e(splash: SplashV4): Boolean {
        HostEvents.did("gate let the operation splash show")
        return true
    }
}
