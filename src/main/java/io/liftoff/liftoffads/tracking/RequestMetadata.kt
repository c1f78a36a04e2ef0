/*
 * Collects device, app, consent and ad-display state into an SdkParams message. buildParams reads
 * live system services on every call. The advertising ID and free disk space come instead from
 * static caches that scheduleRefresh fills on the reporter thread, first at once and then every
 * minute. An instance copies the advertising info when constructed, so an instance built before
 * the first refresh omits it for its whole life, while disk space is read from the cache at each
 * build. Carrier, battery, audio, disk space and app version are left unset when unavailable.
 */
package io.liftoff.liftoffads.tracking

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import io.liftoff.descriptors.api.SdkParams
import io.liftoff.descriptors.types.AdSize
import io.liftoff.descriptors.types.DeviceType
import io.liftoff.descriptors.values.FlagValue
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.advertising.AdFlags
import io.liftoff.liftoffads.advertising.AdvertisingInfo
import io.liftoff.liftoffads.util.BuildVersion
import io.liftoff.liftoffads.util.DeviceUtils
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal class RequestMetadata(private val context: Context) {
    private val packageName: String = context.packageName
    private val advertisingInfo: AdvertisingInfo? = cachedAdvertisingInfo

    fun buildParams(): SdkParams {
        val deviceType: DeviceType
        val screenTypes: Array<AdSize>
        // Device class alone decides the advertised ad sizes; the real screen size is reported
        // separately below.
        if (DeviceUtils.isTablet(context)) {
            deviceType = DeviceType.TABLET
            screenTypes = arrayOf(AdSize.L768x1024, AdSize.L1024x768)
        } else {
            deviceType = DeviceType.PHONE
            screenTypes = arrayOf(AdSize.L320x480, AdSize.L480x320)
        }

        val deviceBuilder = SdkParams.Device.newBuilder()
            .setDeviceType(deviceType)
            .setLocale(Locale.getDefault().toString())
            .setUserAgent(DeviceUtils.userAgent(context))
            .setTimezone(TimeZone.getDefault().id)
            .setManufacturer(Build.MANUFACTURER)
            .setModel(Build.MODEL)
            .setOs("android")
            .setOsVersion(Build.VERSION.RELEASE)
            .setStoreInfo(
                SdkParams.Device.StoreInfo.newBuilder()
                    .setPlayStoreInstalled(getPlayStoreFlag())
                    .setPlayServicesAvailable(isPlayServicesAvailable())
            )
            .addAllAdSizes(screenTypes.asList())
            .setConnectionType(DeviceUtils.connectionType(context))

        // Carrier is the network operator code. It is omitted when there is no telephony service
        // or the operator is null.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        telephonyManager?.networkOperator?.let { deviceBuilder.setCarrier(it) }

        advertisingInfo?.let {
            deviceBuilder.setAdvertisingId(it.ifa).setLimitAdTracking(it.limitAdTracking)
        }

        val screenSize = DeviceUtils.screenSize(context)
        deviceBuilder.setScreenWidth(screenSize.width.toLong())
        deviceBuilder.setScreenHeight(screenSize.height.toLong())

        getBatteryInfo()?.let { deviceBuilder.setBattery(it) }
        getAudioInfo()?.let { deviceBuilder.setAudio(it) }
        // Null until the first refresh has run, so early builds omit free disk space.
        cachedDiskSpace?.let { deviceBuilder.setFreeDiskSpace(it) }

        val consentBuilder = SdkParams.Consent.newBuilder()
            .setFlagValue(AdFlags.isFlagValue())

        val adShowBuilder = SdkParams.AdShow.newBuilder()
            .setEnabled(AdFlags.isEnabled())

        // The default flag is added only when one has been set, so an unset default stays absent
        // rather than reading as false.
        if (AdFlags.isFlagSet()) {
            adShowBuilder.setDefaultFlag(FlagValue.newBuilder()
                .setValue(AdFlags.isDefaultFlag()))
        }

        val builder = SdkParams.newBuilder()
            .setSdkVersion("1.9.1")
            .setApiKey(Logger.apiKey())
            .setBundleId(packageName)
            .setDevice(deviceBuilder)
            .setConsent(consentBuilder)
            .setAdShow(adShowBuilder)

        // Any failure, such as the package not being found, leaves the app version unset instead
        // of failing the whole build.
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
                .versionName
                ?.let { builder.setAppVersion(it) }
        } catch (_: Exception) {
        }

        return builder.build()
    }

    // 1 when the Play Store app can open a store link, else 0
    private fun getPlayStoreFlag(): Int {
        val playStore = "https://play.google.com/store/apps/details?id=dummy"
        return if (canResolveIntent("com.android.vending", playStore)) 1 else 0
    }

    /**
     * True when some activity in the given package handles a VIEW intent for the URI. It only
     * queries the package manager and launches nothing.
     */
    private fun canResolveIntent(packageName: String, uri: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage(packageName)
            data = Uri.parse(uri)
        }

        return intent.resolveActivity(context.packageManager) != null
    }

    private fun isPlayServicesAvailable(): Boolean {
        // If the Play services library is absent at runtime, the class lookup throws
        // NoClassDefFoundError, which is logged and treated as unavailable.
        try {
            // The return inside let leaves the method directly; a null instance falls through to
            // false.
            GoogleApiAvailabilityLight.getInstance()?.let { api ->
                return api.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            }
        } catch (e: NoClassDefFoundError) {
            Logger.warn("RequestMetadata", "Play services not available")
        }

        return false
    }

    private fun getBatteryInfo(): SdkParams.Device.Battery? {
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing. A null result means no battery section at all.
        val batteryIntent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return null

        val builder = SdkParams.Device.Battery.newBuilder()

        val level = batteryIntent
            .getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryIntent
            .getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // Level is a fraction of scale, e.g. 45 of 100 gives 0.45. A missing extra (-1) or a level
        // of 0 leaves the level unset.
        if (level > 0 && scale > 0) {
            builder.setLevel(level / scale.toFloat())
        }

        val statusCode = batteryIntent
            .getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        val status = when (statusCode) {
            BatteryManager.BATTERY_STATUS_CHARGING ->
                SdkParams.Device.Battery.State.CHARGING
            // Both discharging and not-charging count as unplugged; any other or missing code maps
            // to the unknown state.
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING ->
                SdkParams.Device.Battery.State.UNPLUGGED
            BatteryManager.BATTERY_STATUS_FULL ->
                SdkParams.Device.Battery.State.FULL
            else -> SdkParams.Device.Battery.State.UNKNOWN_BATTERY_STATE
        }

        builder.setState(status)

        // Power save mode is read only from API 21 up; on older devices the field stays unset.
        if (BuildVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            val pm = context
                .getSystemService(Context.POWER_SERVICE) as? PowerManager

            pm?.let {
                builder.setPowerSaveMode(it.isPowerSaveMode)
            }
        }

        return builder.build()
    }

    @Suppress("DEPRECATION")
    private fun getAudioInfo(): SdkParams.Device.Audio? {
        val audioManager = context.getSystemService(
            Context.AUDIO_SERVICE
        ) as? AudioManager ?: return null

        val builder = SdkParams.Device.Audio.newBuilder()

        // Volume is the music stream as a fraction of its maximum, e.g. 7 of 15 gives about 0.47;
        // a zero maximum reports 0 instead of dividing.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        builder.setVolume(
            if (maxVolume > 0) volume.toFloat() / maxVolume else 0f
        )

        // Muted depends only on the music stream being at zero, not on the ringer mode.
        builder.setMuted(volume <= 0)

        return builder.build()
    }

    companion object {
        /**
         * Volatile so builds on other threads see the values last written by the reporter thread.
         */
        @Volatile
        private var cachedAdvertisingInfo: AdvertisingInfo? = null

        @Volatile
        private var cachedDiskSpace: Long? = null

        /**
         * Each call adds another repeating task. Runs share the single reporter thread with agent
         * flushes, so a slow fetch delays them.
         */
        fun scheduleRefresh(appContext: Context) {
            ReporterExecutor.executor.scheduleAtFixedRate({
                // Both values are overwritten on every run, so a null result from fetchInfo clears
                // the advertising info for instances created afterwards.
                cachedAdvertisingInfo = AdvertisingInfo.fetchInfo(appContext)
                cachedDiskSpace = DiskSpace.getFreeDiskSpace()
            }, 0, 1, TimeUnit.MINUTES)
        }
    }
}
