/* Stand-in for the ad SDK's operation splash asset. */
package com.tencentmusic.ad.integration.operationsplash.operationSplash

class TMEOperSplashAdAsset
