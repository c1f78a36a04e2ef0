/*
 * Reads the device advertising identifier and limit-ad-tracking setting by reflection on the
 * Google Play services AdvertisingIdClient class. fetchInfo loads that class, calls its static
 * getAdvertisingIdInfo with the context, and then reads the returned object through the two
 * private helpers. Any exception, including a missing class or method, is logged and becomes a
 * null result.
 */
package io.liftoff.liftoffads.advertising

import android.content.Context
import io.liftoff.liftoffads.Logger

data class AdvertisingInfo(
  val ifa: String?,
  val limitAdTracking: Boolean
) {
  companion object {

    fun fetchInfo(ctx: Context): AdvertisingInfo? {
      return try {
        val adIDManagerClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        val getAdvertisingIdInfoMethod = adIDManagerClass.getDeclaredMethod("getAdvertisingIdInfo", Context::class.java)
        // The receiver is null because the method is static; the !! turns a null result into an
        // exception, which the catch below turns into null.
        val info = getAdvertisingIdInfoMethod.invoke(null, ctx)!!
        AdvertisingInfo(
          ifa = readAdvertisingId(info),
          limitAdTracking = readLimitAdTracking(info)
        )
      } catch (e: Exception) {
        Logger.error("AdvertisingInfo", "Error fetching advertising ID info: ${e.javaClass} ${e.message}")
        return null
      }
    }

    private fun readAdvertisingId(info: Any): String? {
      val getIdMethod = info.javaClass.getDeclaredMethod("getId")
      return getIdMethod.invoke(info) as String?
    }

    private fun readLimitAdTracking(info: Any): Boolean {
      val isLimitAdTrackingEnabledMethod = info.javaClass.getDeclaredMethod("isLimitAdTrackingEnabled")
      // A null or non-Boolean return reads as false.
      return isLimitAdTrackingEnabledMethod.invoke(info) as? Boolean ?: false
    }
  }
}
