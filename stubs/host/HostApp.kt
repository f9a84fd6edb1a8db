/*
 * Stand-in for the host music app's side of each job: it calls the host stand-ins through the
 * framework stand-in once, as the host would, and gives back what came of it.
 */
package standin

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import ce.f
import com.kugou.android.ads.mine.dynamicbannerad.MineAdBannerMainDelegate
import com.kugou.android.ads.model.bean.a
import com.kugou.android.app.newtingtab.bean.BannerAdBean
import com.kugou.android.app.newtingtab.bean.PromoBean
import com.kugou.android.app.newtingtab.bean.SongBean
import com.kugou.android.app.newtingtab.binder.CardHolder
import com.kugou.android.app.newtingtab.binder.HostInflater
import com.kugou.android.app.newtingtab.binder.c
import com.kugou.android.app.newtingtab.binder.d
import com.kugou.android.app.player.comment.CommentADFragment
import com.kugou.android.splash.entity.v4.SplashV4
import com.kugou.version.upgrade.UpgradeDetail
import com.qq.e.tg.splash.SplashOrder
import com.tencentmusic.ad.integration.operationsplash.operationSplash.TMEOperSplashAdAsset

import java.util.concurrent.CopyOnWriteArrayList

class HostApp(private val framework: Framework, private val activity: Activity) {

    /** Adds a plain, an ad and an ad-module bean one by one, then all three at once. */
    fun feed(): List<Any> {
        val list = CopyOnWriteArrayList<Any>()
        val add = method(CopyOnWriteArrayList::class.java, "add", Any::class.java)
        listOf(SongBean(), BannerAdBean(), PromoBean()).forEach { framework.call(add, list, it) }
        val addAll = method(CopyOnWriteArrayList::class.java, "addAll", Collection::class.java)
        framework.call(addAll, list, listOf(SongBean(), BannerAdBean(), PromoBean()))
        return list
    }

    /** Builds and binds one card with each binder, and gives back the cards' views. */
    fun adCards(): List<View> = listOf(c(), d()).map { binder ->
        val h0 = method(binder.javaClass, "h0", LayoutInflater::class.java, ViewGroup::class.java)
        val holder = framework.call(h0, binder, LayoutInflater.from(activity), FrameLayout(activity)) as CardHolder
        framework.call(method(binder.javaClass, "g0", CardHolder::class.java, Any::class.java), binder, holder, "card")
        holder.itemView
    }

    fun commentAds() {
        val page = CommentADFragment()
        framework.call(method(page.javaClass, "ZT"), page)
        framework.call(method(page.javaClass, "cU", a.b::class.java), page, a.b())
        framework.call(method(page.javaClass, "dU", a.e::class.java), page, a.e())
        framework.call(method(page.javaClass, "cU", String::class.java), page, "hello")
    }

    /** Reads the banner's data, gives it back, and writes it. */
    fun mineBanner(): Any? {
        val delegate = MineAdBannerMainDelegate()
        val data = framework.call(method(delegate.javaClass, "i", Any::class.java), delegate, "mine")
        framework.call(method(delegate.javaClass, "i0", Any::class.java), delegate, data)
        return data
    }

    fun splashFetch(dispatcher: f = f()) {
        framework.call(method(f::class.java, "onADFetch", TMEOperSplashAdAsset::class.java), dispatcher, TMEOperSplashAdAsset())
        framework.call(method(f::class.java, "onADFetchWithResult", SplashOrder::class.java), dispatcher, SplashOrder())
    }

    fun splashGate(): Any? = framework.call(method(yk0.g::class.java, "e", SplashV4::class.java), yk0.g(), SplashV4())

    /** Offers an update with the dialog not asked for, as the automatic check does. */
    fun offerUpdate(detail: UpgradeDetail) {
        val manager = com.kugou.version.upgrade.b()
        val k = method(manager.javaClass, "k", Activity::class.java, UpgradeDetail::class.java, Boolean::class.javaPrimitiveType!!)
        framework.call(k, manager, activity, detail, false)
    }

    /** Shows a dialog, a dialog fragment and a window, and inflates the ad card. */
    fun showUi() {
        val dialog = framework.call(Dialog::class.java.getDeclaredConstructor(Context::class.java), null, activity)
        framework.call(method(Dialog::class.java, "show"), dialog)
        val fragmentShow = method(DialogFragment::class.java, "show", FragmentManager::class.java, String::class.java)
        framework.call(fragmentShow, DialogFragment(), FragmentManager(), "upsell")
        val addView = method(Class.forName("android.view.WindowManagerImpl"), "addView", View::class.java, ViewGroup.LayoutParams::class.java)
        framework.call(addView, activity.windowManager, View(activity), WindowManager.LayoutParams())
        val inflate = method(LayoutInflater::class.java, "inflate", Int::class.javaPrimitiveType!!, ViewGroup::class.java, Boolean::class.javaPrimitiveType!!)
        framework.call(inflate, HostInflater(activity), 0x7f0d0042, null, false)
    }

    private fun method(owner: Class<*>, name: String, vararg types: Class<*>) = owner.getDeclaredMethod(name, *types)
}
