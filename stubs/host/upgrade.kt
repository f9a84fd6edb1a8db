/*
 * Stand-in for the host's upgrade manager b, whose k builds the update dialog, and for the
 * upgrade detail it reads: o() is a forced update, and b() the update's type, where 1 is forced.
 * A detail not yet read has no o().
 */
package com.kugou.version.upgrade

import android.app.Activity

import standin.HostEvents

class UpgradeDetail(private val forced: Boolean?, private val type: Int) {
    fun o(): Boolean = forced!!

    fun b(): Int = type
}

class b {
    fun k(activity: Activity?, detail: UpgradeDetail, show: Boolean) = HostEvents.did("k showed update dialog")
}
