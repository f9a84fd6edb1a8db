/*
 * Stand-in for the host's inner ad card binders c and d, which build a card's holder with h0 and
 * bind it with g0, and for the host's layout inflater, whose every tree holds the ad card view.
 */
package com.kugou.android.app.newtingtab.binder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import standin.HostEvents

class CardHolder(@JvmField val itemView: View)

class c {
    fun h0(inflater: LayoutInflater, parent: ViewGroup) = build("c", parent)

    fun g0(holder: CardHolder, bean: Any?) = bind("c", holder)
}

class d {
    fun h0(inflater: LayoutInflater, parent: ViewGroup) = build("d", parent)

    fun g0(holder: CardHolder, bean: Any?) = bind("d", holder)
}

private fun build(binder: String, parent: ViewGroup): CardHolder {
    HostEvents.did("built ad card $binder")
    return CardHolder(View(parent.context))
}

private fun bind(binder: String, holder: CardHolder) {
    holder.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120)
    holder.itemView.visibility = View.VISIBLE
    HostEvents.did("bound ad card $binder")
}

class HostInflater(context: Context) : LayoutInflater(context) {
    override fun cloneInContext(newContext: Context) = HostInflater(newContext)

    override fun inflate(resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
        HostEvents.did("inflated layout 0x${resource.toString(16)}")
        return FrameLayout(context).apply { addView(View(context).apply { id = AD_CARD_VIEW }) }
    }

    companion object {
        const val AD_CARD_VIEW = 0x7f0acb5a
    }
}
