/* Stand-in for the ad SDK's splash order. */
package com.qq.e.tg.splash

class SplashOrder
