package io.liftoff.liftoffads

import com.google.protobuf.Timestamp
import io.liftoff.descriptors.Descriptors.CreativeType
import io.liftoff.descriptors.HawkerOuterClass.SDKConfig
import io.liftoff.descriptors.HawkerOuterClass.SDKConfig.MarkupCase
import io.liftoff.descriptors.models.VastAd
import io.liftoff.descriptors.types.AdSize

/**
 * The first ad of the server's answer, as the banner views read it.
 */
class Ad(
    val id: String,
    val bundle: String,
    val markupCase: MarkupCase,
    val html: String,
    val vast: VastAd,
    val unifiedHtml: String,
    val nativeAd: String,
    val publisherCreativeType: CreativeType,
    val logicalSize: AdSize,
    val impressionUrl: String,
    val skipDelay: Long,
    val endCard: String?,
    val adResponse: SDKConfig,
    val expiresAt: Timestamp
) {
    val creativeType: CreativeType get() = publisherCreativeType

    /**
     * The HTML of an HTML creative: the unified HTML when the ad has it.
     */
    val markup: String get() = if (markupCase == MarkupCase.UNIFIED_HTML) unifiedHtml else html

    /**
     * Seconds left until [expiresAt].
     */
    val expirySeconds: Long get() = expiresAt.seconds - System.currentTimeMillis() / 1000
}
