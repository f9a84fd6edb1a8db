/*
 * Starts the module as the framework and the host would, under Robolectric (the Android host
 * here): loads the built .apk with ui.probe=1 in kugouhook.flags, plays each job once, and prints
 * the module's log lines, what the host did, and the status file. Run it with
 * mvn -q test -Dtest=Start
 */
package standin

import android.app.Activity

import com.kugou.version.upgrade.UpgradeDetail

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val framework = Framework()
        File(framework.dataDir, "kugouhook.flags").writeText("ui.probe=1\n")
        framework.load()
        val host = HostApp(framework, Robolectric.buildActivity(Activity::class.java).setup().get())
        step("feed beans") { println("feed holds: ${host.feed().map { it.javaClass.simpleName }}") }
        step("inner ad cards") {
            host.adCards().forEach { println("card view: visibility=${it.visibility} size=${it.layoutParams.width}x${it.layoutParams.height}") }
        }
        step("comment ads") { host.commentAds() }
        step("mine banner") { println("banner data: ${host.mineBanner()}") }
        step("splash fetch") { host.splashFetch() }
        step("splash gate") { println("gate says: ${host.splashGate()}") }
        step("optional update") { host.offerUpdate(UpgradeDetail(forced = false, type = 2)) }
        step("forced update") { host.offerUpdate(UpgradeDetail(forced = true, type = 1)) }
        step("ui probe") { host.showUi() }
        println("\n== status file\n" + File(framework.dataDir, "kugouhook.status").readText())
    }

    private fun step(name: String, play: () -> Unit) {
        println("\n== $name")
        play()
    }
}
