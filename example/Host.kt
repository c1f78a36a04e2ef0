// What the example host does under Robolectric that a device or an app's build would do.
package example

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    /**
     * Starts the host Activity, after the build's part.
     */
    fun launch(server: String?, adUnit: String, payload: String? = null): HostActivity {
        mergePlayServicesVersion()
        val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
            .putExtra(HostActivity.EXTRA_SERVER, server)
            .putExtra(HostActivity.EXTRA_AD_UNIT, adUnit)
            .putExtra(HostActivity.EXTRA_PAYLOAD, payload)
        return Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
    }

    /**
     * Runs the main looper's tasks until [done], as the SDK's answers come from other threads.
     */
    fun idleUntil(done: () -> Boolean) {
        repeat(2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(done()) { "timed out" }
    }

    /**
     * Puts the meta-data that an app's build merges in from Play services in the application's info.
     */
    fun mergePlayServicesVersion() {
        val context: Context = RuntimeEnvironment.getApplication()
        val metaData = Bundle().apply {
            putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        }
        context.applicationInfo.metaData = metaData
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = metaData
    }
}
