/* Stand-in for the host's operation splash entity. */
package com.kugou.android.splash.entity.v4

class SplashV4
