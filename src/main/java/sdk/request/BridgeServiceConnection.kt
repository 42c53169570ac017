/*
 * Binds to a service, sends one BridgeRequest over the binder on an IO coroutine, and hands a
 * single string reply to the callback. bindService starts the process. onServiceConnected launches
 * the job, and the job's finally block delivers the result on the main thread and then unbinds. If
 * the binding dies or disconnects while the job is still active, the job is cancelled and a
 * failure JSON is delivered instead. The sent flag lets only the first delivery through, and that
 * delivery is also recorded as an APP_RESULT event.
 */
package sdk.request

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import events.EventBatcher
import events.ObjectFactory
import events.ServiceLocator
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import webbridge.MerchantBridge
import webbridge.MerchantBridgeProxy

class BridgeServiceConnection(
    private val objectFactory: ObjectFactory,
    private val method: BridgeRequest,
    private val requestCallback: (String?) -> Unit
) : ServiceConnection {

    /**
     * Set by the first deliverResult call; any later call only logs and returns.
     */
    private val sent = AtomicBoolean(false)
    /**
     * Holds the in-flight request. It is null before a connection and after a failure path clears
     * it.
     */
    private var bridgeJob: Job? = null

    fun unbind() {
        // Any exception from unbinding, for example when the connection is no longer registered,
        // is logged and not rethrown.
        try {
            ObjectFactory.getContext()?.unbindService(this)
        } catch (e: Exception) {
            Logger.error("SdkToApp", "unable to unbind service")
        }
    }

    fun deliverResult(result: String?) {
        if (sent.get()) {
            Logger.info("SdkToApp", "response already sent, ignoring $result")
            return
        }
        // The flag is set before the callback runs, so a delivery triggered from inside the
        // callback is ignored.
        sent.set(true)
        // A null result reaches the callback as null but is recorded in the event as "".
        requestCallback.invoke(result)
        Logger.info("SdkToApp", "sending response back: $result")
        val contentValues = mapOf(
            "result" to (result ?: "")
        )
        // A failure while recording the event is logged and does not affect the result already
        // delivered.
        try {
            ServiceLocator.getInstance().get(EventBatcher::class.java).apply {
                saveEvent(createEvent("APP_RESULT").apply {
                    contentValues.forEach { addField(it.key, it.value) }
                })
            }
        } catch (ex: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }

    fun bindService(intent: Intent): Boolean {
        // Returns false when there is no context; otherwise it returns the platform's bindService
        // result.
        return ObjectFactory.getContext()?.bindService(
            intent,
            this,
            Context.BIND_AUTO_CREATE
        ) ?: false
    }

    override fun onBindingDied(name: ComponentName?) {
        Logger.info("SdkToApp", "died")
        unbind()
        // Acts only while the request is still running. A finished job has already delivered and
        // unbound.
        if (bridgeJob?.isActive == true) {
            bridgeJob?.cancel()
            bridgeJob = null
            // If the cancelled job still reaches its own deliverResult, the sent flag lets only
            // the first reply through.
            deliverResult(
                JSONObject().apply {
                    put("result", false)
                    put("failureReason", FailureReason.fromCode(1))
                }.toString()
            )
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // establishBridge only needs the binding, so nothing is sent, delivered or unbound for it
        // here.
        if (method.name == "establishBridge") {
            return
        }
        // A fresh scope is created for each connection. The only handle to it is the stored job.
        bridgeJob = CoroutineScope(Dispatchers.IO).launch {
            // Stays null if any step throws, so the callback then receives null.
            var result: String? = null
            try {
                val methodName = method.name
                val constraints = method.toJson()
                Logger.info("SdkToApp", "Making req : $methodName")
                Logger.debug("SdkToApp", "sending constraints: $constraints")
                // uses the local implementation when present, otherwise a proxy to the remote binder
                val bridge = binder?.let {
                    val local = it.queryLocalInterface("com.valdano.app.external.sdksupport.MerchantBridge")
                    if (local is MerchantBridge) local else MerchantBridgeProxy(it)
                }
                val packageName = ObjectFactory.getContext().packageName
                // A null binder makes this throw. The exception is caught below and the result
                // stays null.
                val response = bridge!!.makeRequest(methodName, constraints, packageName)
                result = response
                // The raw response is also stored as metadata under the request's method name.
                ObjectFactory.putMetaData(methodName, response)
            } catch (e: Exception) {
                Logger.info("SdkToApp", "error in communication", e)
            } finally {
                // The callback always runs on the main thread.
                withContext(Dispatchers.Main) {
                    deliverResult(result)
                }
                // Unbinds only after the result has been handed over.
                unbind()
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("SdkToApp", "disconnected")
        // Same failure reply as a dead binding. The cancelled job can't unbind, so it is done here.
        if (bridgeJob?.isActive == true) {
            unbind()
            bridgeJob?.cancel()
            bridgeJob = null
            deliverResult(
                JSONObject().apply {
                    put("result", false)
                    put(
                        "failureReason",
                        FailureReason.fromCode(1)
                    )
                }.toString()
            )
        }
    }
}
