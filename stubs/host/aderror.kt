/* Stand-in for the ad SDK's error. */
package com.tencentmusic.ad.integration.error

class AdError(val code: Int, val message: String)
