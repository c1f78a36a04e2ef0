package io.liftoff.liftoffads

import adserver.AdServerStandIn
import example.Host
import org.junit.rules.ExternalResource
import java.io.File
import java.nio.file.Files

/**
 * The ad-server stand-in for one test; [ad] gives it an ad unit's ad response. Also does the host
 * app build's part.
 */
class StandInRule : ExternalResource() {
    private val dir: File = Files.createTempDirectory("ads").toFile()
    lateinit var server: AdServerStandIn

    override fun before() {
        Host.mergePlayServicesVersion()
        server = AdServerStandIn(dir)
    }

    override fun after() {
        server.close()
        dir.deleteRecursively()
    }

    fun ad(adUnit: String, text: String) = File(dir, "$adUnit.textproto").writeText(text)
}
