package io.liftoff.liftoffads

import adserver.AdServerStandIn
import example.Host
import example.HostActivity
import io.liftoff.descriptors.api.SdkError.ErrorCode
import io.liftoff.liftoffads.tracking.ReporterExecutor
import org.junit.rules.ExternalResource
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/**
 * The ad-server stand-in for one test; [ad] gives it an ad unit's ad response. Also does the host
 * app build's part.
 */
class StandInRule : ExternalResource() {
    private val dir: File = Files.createTempDirectory("ads").toFile()
    lateinit var server: AdServerStandIn

    override fun before() {
        held?.countDown()
        Host.mergePlayServicesVersion()
        server = AdServerStandIn(dir)
    }

    override fun after() {
        server.close()
        dir.deleteRecursively()
        // Robolectric takes the app down between tests, which no device does under a running SDK:
        // the SDK's reporter thread waits meanwhile, so that earlier banners' reports don't meet it.
        val parked = CountDownLatch(1)
        held = CountDownLatch(1).also { latch -> ReporterExecutor.executor.execute { parked.countDown(); latch.await() } }
        parked.await()
    }

    fun ad(adUnit: String, text: String) = File(dir, "$adUnit.textproto").writeText(text)

    /**
     * Starts the host app on [adUnit], [text] being its ad, and waits for the first callback.
     */
    fun load(adUnit: String, text: String? = null, payload: String? = null): HostActivity {
        text?.let { ad(adUnit, it) }
        return Host.launch(server.url, adUnit, payload).also { host -> Host.idleUntil { host.callbacks.isNotEmpty() } }
    }

    /**
     * Waits for the reports of the error codes [expected] and gives all codes reported.
     */
    fun reportedErrors(vararg expected: ErrorCode): List<ErrorCode> {
        val codes = { server.errorRequests.flatMap { it.errorsList }.map { it.errorCode } }
        Host.idleUntil { codes().containsAll(expected.toList()) }
        return codes()
    }

    companion object {
        private var held: CountDownLatch? = null
    }
}
