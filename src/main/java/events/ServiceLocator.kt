package events

import android.content.Context
import android.content.pm.PackageManager
import app.api.ConfigKeys
import app.config.SdkConfigSync
import app.environment.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.Logger

/**
 * The SDK's start. [init] builds the [ObjectFactory] once, copies the SDK settings from the app's
 * manifest meta-data, and launches once, off the main thread, the event flush, the config sync
 * and the event upload, in that order.
 */
object ServiceLocator {

    private const val TAG = "ServiceLocator"

    @Volatile
    internal var factory: ObjectFactory? = null

    /** The launched start; set once. */
    @Volatile
    internal var startJob: Job? = null

    @Synchronized
    fun init(context: Context): ObjectFactory {
        val objectFactory = factory ?: ObjectFactory(context).also {
            readSettings(it.context)
            factory = it
        }
        if (startJob == null) {
            startJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val steps = listOf<suspend () -> Unit>(
                    { FlushEventsJob()() },
                    { SdkConfigSync.syncConfig(objectFactory) },
                    { objectFactory.get(EventBatcher::class.java).runEventSync() }
                )
                for (step in steps) {
                    try {
                        step()
                    } catch (e: Exception) {
                        Logger.log(TAG, "sdk start step failed", e)
                    }
                }
            }
        }
        return objectFactory
    }

    fun getObjectFactory(): ObjectFactory = factory ?: ensureInitialized()

    fun getInstance(): ObjectFactory = getObjectFactory()

    /** Starts the SDK with the context of an earlier start, unless it is running already. */
    fun ensureInitialized(): ObjectFactory = factory ?: init(ObjectFactory.getContext())

    fun getEnvironment(objectFactory: ObjectFactory): Environment {
        val name = ObjectFactory.getMetaData(ConfigKeys.ENVIRONMENT)?.toString()?.trim()
        return Environment.values().firstOrNull { it.name.equals(name, true) } ?: Environment.PRODUCTION
    }

    @Suppress("DEPRECATION")
    private fun readSettings(context: Context) {
        val metaData = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            Logger.log(TAG, "app meta-data not readable", e)
            null
        }
        for (key in ConfigKeys.keys) {
            metaData?.get(key)?.let { ObjectFactory.putMetaData(key, it.toString()) }
        }
    }
}
