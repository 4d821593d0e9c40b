/*
 * Runs once at process start to set up logging, crash reporting, the push token fetch, the image
 * cache, notification channels, the local key store and service callbacks, and then starts the
 * door lock service. The steps run in a fixed order: the logger is configured before its first
 * verbose line, and the key store and callbacks are set up before DoorLockServiceManager.start is
 * called. Each step runs on the main thread inside onCreate, so slow work here delays the first
 * screen.
 */
package kr.co.weltalor.home2

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.crashlytics.android.Crashlytics
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.google.firebase.iid.FirebaseInstanceId
import io.fabric.sdk.android.Fabric
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.library.ServiceCallbackManager
import java.util.EnumSet

class HomeApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Logger.setAllLevelsEnabled(false)
        Logger.setFileLevels(EnumSet.allOf(Logger.Level::class.java))
        // The log file goes under cacheDir with the base name "doorlock"; LogUploader later finds
        // it through Logger.getLogFilePath.
        Logger.setLogFile(cacheDir, "doorlock", false)
        Logger.verbose(Logger.Level.USER, "onCreate : buildDate = 0321823_007bbb7, this = $this, Model = ${Build.MODEL}, OS = ${Build.VERSION.RELEASE}")

        Fabric.with(this, Crashlytics())
        Crashlytics.setString("BuildDate", "0321823_007bbb7")

        val instanceId = FirebaseInstanceId.getInstance()
        // The token arrives asynchronously; PushTokenListener logs it only if the task succeeds.
        instanceId.instanceId.addOnCompleteListener(PushTokenListener)

        val config =
                DiskCacheConfig.newBuilder(this)
                        .setBaseDirectoryPath(externalCacheDir)
                        .setMaxCacheSize(50 * 1024 * 1024)
                        .build()
        // Fresco must be initialized before any of its views are inflated, which is why this
        // happens in Application.onCreate.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMainDiskCacheConfig(config).build())

        // Notification channels exist only from API 26; on older devices this whole block is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannelId = "Service"
            val noticeChannelId = "Notice"
            val doorControlChannelId = "DoorControl"

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Only a channel whose id matches this one, ignoring case, is deleted; any other
            // existing channel is left alone.
            manager.notificationChannels.forEach {
                if (it.id.equals("kr.co.weltalor.home2.oval", ignoreCase = true)) {
                    manager.deleteNotificationChannel(it.id)
                }
            }

            // HomeFirebaseMessagingService posts on this "Service" id, so its notifications get
            // this low importance, with no badge, vibration or lights.
            val serviceChannel = NotificationChannel(serviceChannelId, serviceChannelId, NotificationManager.IMPORTANCE_LOW)
            serviceChannel.setShowBadge(false)
            serviceChannel.enableVibration(false)
            serviceChannel.enableLights(false)

            // The vibration pattern is a 0 ms delay followed by 200 ms of vibration.
            val vibrationPattern = longArrayOf(0L, 200L)
            val noticeChannel = NotificationChannel(noticeChannelId, noticeChannelId, NotificationManager.IMPORTANCE_DEFAULT)
            noticeChannel.setShowBadge(true)
            noticeChannel.vibrationPattern = vibrationPattern
            noticeChannel.enableVibration(true)
            noticeChannel.enableLights(true)

            val doorControlChannel = NotificationChannel(doorControlChannelId, doorControlChannelId, NotificationManager.IMPORTANCE_DEFAULT)
            doorControlChannel.setShowBadge(false)
            doorControlChannel.vibrationPattern = vibrationPattern
            doorControlChannel.enableVibration(true)
            doorControlChannel.enableLights(true)

            // Creating a channel whose id already exists does not reset importance or vibration,
            // so running this on every start is harmless.
            manager.createNotificationChannel(serviceChannel)
            manager.createNotificationChannel(noticeChannel)
            manager.createNotificationChannel(doorControlChannel)
        }

        MobileKeyRepository.initRealm(this)

        ServiceCallbackManager.registerCallback()

        DoorLockServiceManager.start(this)
    }
}
