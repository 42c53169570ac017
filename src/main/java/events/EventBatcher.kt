/*
 * Buffers events in shared preferences as one string joined by a delimiter and uploads them in
 * batches. saveEvent appends each event after addCommonFields stamps context values and a counter
 * onto it. runEventSync loops, calling sendBatch after each configured delay while a network is
 * up, until a scheduled timeout clears its flag. sendBatch removes the stored string, submits the
 * first batchSize events and writes the rest back behind anything saved meanwhile.
 * exceedsSizeLimit counts stored events so a flush job can drop them, and settings come from the
 * IntentSdkConfig store with defaults when absent.
 */
package events

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import api.EventApi
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlinx.coroutines.delay
import logging.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.min
import model.EventBuilder
import model.IntentSdkConfig
import model.JsonModel
import org.json.JSONObject
import storage.PreferenceStore

class EventBatcher: ObjectFactoryInitializationStrategy {

    lateinit var objectFactory: ObjectFactory

    /**
     * Keeps the factory for later lookups; the sync, event and limit methods all read
     * objectFactory, so this must run first or the lateinit property throws.
     */
    override fun initialize(objectFactory: ObjectFactory, factoryParams: FactoryParams?) {
        this.objectFactory = objectFactory
    }

    override fun keepsInstance(): Boolean {
        return true
    }

    companion object {
        private const val PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS = "1bca992e"
        /**
         * Shared by all instances; runEventSync sets it at start and clears it when batching is
         * disabled or in its finally block, so a second call in between returns at once.
         */
        @JvmField
        var syncRunning = false
        /**
         * Process-wide counter stamped onto each event by addCommonFields; getAndIncrement yields
         * 0, 1, 2 and so on, starting again at 0 in a new process.
         */
        @JvmField
        val sdkEventCounter = AtomicLong()
        /**
         * Separates events in the stored string, so an event containing this sequence would be
         * split into pieces when read back.
         */
        private const val subPartsDelimiter = "@%#"
    }

    suspend fun runEventSync() {

        if (syncRunning) {
            Logger.log("EventIng", "event job is already running, ignoring", null)
            return
        }

        syncRunning = true
        val preferenceStore = objectFactory.get(PreferenceStore::class.java)

        // Single thread used only to fire the timeout task; stopEventSync shuts it down.
        val executor = Executors.newSingleThreadScheduledExecutor()

        val intentSdkConfig = objectFactory.get(IntentSdkConfig::class.java)

        val isEventIngEnabled =
            intentSdkConfig.store
                .getSharedPreferences()
                .getBoolean("event_batching_enabled", true)

        if (!isEventIngEnabled) {
            Logger.log("EventIng", "event batching not enabled", null)
            syncRunning = false
            return
        }

        // Passed to delay, which takes milliseconds, so the default 15000 waits 15 seconds between
        // passes.
        val batchCallDelaySec =
            intentSdkConfig.store
                .getSharedPreferences()
                .getLong("event_batching_delay_ms", 15000)

        // The default of 600000 ms ends the loop after ten minutes.
        val syncTimeoutInMillisec =
            intentSdkConfig.store
                .getSharedPreferences()
                .getLong(
                    "event_batching_timeout_ms",
                    10 * 60 * 1000L
                )

        // Upper bound on events per submission, default 6.
        val batchSize =
            intentSdkConfig.store
                .getSharedPreferences()
                .getInt("event_batching_batch_size_int", 6)

        // Mutable holder shared with the timeout task, which sets it false from the executor
        // thread; the loop checks it only between passes, so the current pass still finishes its
        // delay.
        val shouldEventSyncHappen = Ref.BooleanRef().apply {
            this.element = true
        }

        executor.schedule(Runnable { stopEventSync(shouldEventSyncHappen, executor) }, syncTimeoutInMillisec, TimeUnit.MILLISECONDS)

        try {

            while (shouldEventSyncHappen.element) {

                // activeNetworkInfo is null when no network is active, which makes the value null
                // and counts as offline.
                val isNetworkAvailable =
                    (objectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as ConnectivityManager).activeNetworkInfo
                        ?.isConnectedOrConnecting

                if (isNetworkAvailable == true) {
                    Logger.log("EventIng", "submitting event batch", null)
                    sendBatch(preferenceStore, batchSize)
                } else {
                    Logger.log("EventIng", "network not available for event ingestion", null)
                }
                // wait for x sec before making another call
                delay(batchCallDelaySec)
            }
        } catch (e: Exception) {
            // Any exception from sendBatch or delay ends the loop, including coroutine
            // cancellation, since CancellationException is an Exception.
            Logger.log(
                "EventIng",
                "caught error in event ingestion",
                e
            )
        } finally {
            Logger.log("EventIng", "event sync can now happen again", null)
            // Runs on every exit after the flag was set, so a later call can start a new loop.
            syncRunning = false
        }
    }

    /**
     * Takes up to batchSize events from the front of the stored list and submits them, putting the
     * remainder back. Example with batchSize 6 and 8 stored events: events 0 to 5 are submitted,
     * event 6 is written with a trailing delimiter and event 7 without, so two are saved back.
     */
    suspend fun sendBatch(
        preferenceStore: PreferenceStore,
        batchSize: Int
    ) {
        val sharedPreferences: SharedPreferences = preferenceStore.getSharedPreferences()

        val batchedEvents = sharedPreferences.getString(PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS, null)
        if (batchedEvents == null || batchedEvents.isBlank()) {
            Logger.log("EventIng", "no event to sync", null)
            return
        }

        // Only the event list is removed. Leftovers are written back further down.
        preferenceStore.getSharedPreferences().edit().remove(PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS).commit()

        // A string without the delimiter yields a single event.
        val events = batchedEvents.split(subPartsDelimiter)

        // The array holds batchSize slots when enough events are stored, otherwise one per stored
        // event, so every slot gets filled below.
        val sizeAfterParsing = min(batchSize, events.size)
        val sizeToLookFor = batchSize

        val subParts = Array(sizeAfterParsing) { "" }

        // With exactly batchSize events stored, both save-back steps are skipped and nothing is
        // written back.
        if (events.size >= sizeToLookFor) {
            for (i in 0 until sizeToLookFor) {
                subParts[i] = events[i]
            }

            val saveBack = StringBuilder()

            var saveBackCount = 0

            // Copies every leftover but the last, each followed by the delimiter, so the joined
            // string ends without one.
            for (i in sizeToLookFor until events.size - 1) {
                saveBack.append(events[i])
                saveBack.append(subPartsDelimiter)
                saveBackCount++
            }

            // if there are events left apart from the last one, don't add delimiter
            if (events.size > sizeToLookFor) {
                saveBack.append(events[events.size - 1])
                saveBackCount++
            }

            val saveBackStr = saveBack.toString()

            Logger.debug(
                "EventIng",
                "total events = " + events.size + ", batch made of size = " + sizeAfterParsing + ", events getting saved back into pref = " + saveBackCount
            )

            // Re-reads the key because saveEvent may have stored new events after the removal
            // above; the leftovers are placed after those newer events.
            if(saveBack.isNotEmpty()) {
                val currentEventsInPref = preferenceStore.getSharedPreferences().getString(
                    PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS, null
                )

                preferenceStore.putString(
                    PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS,
                    if(currentEventsInPref != null) currentEventsInPref + subPartsDelimiter + saveBackStr else saveBackStr
                )
            }

        } else if (events.isNotEmpty()) {
            // Fewer than batchSize stored, so the whole list is sent and nothing is written back.
            Logger.log(
                "EventIng",
                "submitting smaller batch of size " + events.size,
                null
            )

            for(i in events.indices) {
                subParts[i] = events[i]
            }
        }

        // Uses the stored primer token, or an empty string when absent; if this call throws, the
        // exception reaches runEventSync's catch and the removed events are not written back.
        EventApi.submitEvents(
            objectFactory,
            (objectFactory.getValue("KEY_PRIMER_TOKEN") as String?)
                ?: "",
            subParts
        )
    }

    /**
     * Gets an EventBuilder from the factory and names it; callers then pass it to saveEvent, which
     * adds the common fields.
     */
    fun createEvent(eventName: String): EventBuilder {
        val event = objectFactory.get(EventBuilder::class.java)
        event.set("eventName", eventName)
        return event
    }

    /**
     * Each optional factory value is copied into the event's eventData JSON only when non-null,
     * and eventData must already hold a JSONObject or the cast throws. The session id loses its
     * hyphens, so "ab-12-cd" becomes "ab12cd", and a missing id becomes an empty string.
     */
    fun addCommonFields(event: EventBuilder) {
        // add txnId if present
        objectFactory.getValue("transactionId")
            ?.let {
            JsonModel.put(event.get("eventData") as JSONObject, event.objectFactory, "transactionId", it)
        }

        // add merchantOrderId if present
        objectFactory.getValue("merchantOrderId")
            ?.let {
            JsonModel.put(event.get("eventData") as JSONObject, event.objectFactory, "merchantOrderId", it)
            }

        // add merchantUserId if present
        objectFactory.getValue("merchantUserId")
            ?.let {
            JsonModel.put(event.get("eventData") as JSONObject, event.objectFactory, "merchantUserId", it)
            }

        // add flowId if present
        objectFactory.getValue("flowId")
            ?.let {
            JsonModel.put(event.get("eventData") as JSONObject, event.objectFactory, "flowId", it)
            }

        // add sessionId if present else empty string
        event.put("sessionId",
            objectFactory.sessionId?.replace(
                "-",
                ""
            ) ?: "")

        // The read and advance are one atomic step, so concurrent saves get distinct values.
        event.put("sdkEventCounter", sdkEventCounter.getAndIncrement())
    }

    /**
     * Appends the event's JSON to the stored string: with "e1" stored, saving "e2" yields e1, the
     * delimiter, then e2. Any exception is logged and the event is dropped.
     */
    fun saveEvent(event: EventBuilder) {
        try {

            // This local factory serves only the preference lookup; isBatchingEnabled and
            // addCommonFields still use the field.
            val objectFactory = ServiceLocator.getObjectFactory()

            // Returns before stamping, so a skipped event does not consume a counter value.
            if (!isBatchingEnabled()) return

            addCommonFields(event)

            val eventStr = event.toJsonString()
            Logger.log("EventIng", "new event to save= $eventStr", null)

            val preferenceStore = objectFactory.get(PreferenceStore::class.java)
            val batchedEventsStr =
                preferenceStore.getSharedPreferences().getString(
                    PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS,
                    null
                )


            preferenceStore.putString(
                PREF_KEY_EVENT_BATCHING_LOCAL_EVENTS,
                if (batchedEventsStr != null)
                    (batchedEventsStr + subPartsDelimiter + eventStr)
                else
                    eventStr
            )

        } catch (t: Exception) {
            Logger.log("EventIng", "exception while saving event", t)
        }
    }

    /**
     * Both flags default to true, so batching stays on unless either one is stored as false.
     */
    fun isBatchingEnabled(): Boolean {
        val intentSdkConfig = objectFactory.get(IntentSdkConfig::class.java)

        return if (intentSdkConfig != null) {

            val isEventIngEnabled =
                intentSdkConfig.store
                    .getSharedPreferences()
                    .getBoolean("event_batching_enabled", true)

            val isEventIngEnabledForUseCase =
                intentSdkConfig.store
                    .getSharedPreferences()
                    .getBoolean("event_batching_event_ingestion_enabled", true)

            isEventIngEnabled && isEventIngEnabledForUseCase

        } else {
            false
        }
    }

    /**
     * Counts events by scanning for delimiters instead of splitting: a string with two delimiters
     * holds 3 events, while null or blank counts as 0. Returns true only when the count is
     * strictly above the limit, so with the default of 100, 101 events exceed it.
     */
    fun exceedsSizeLimit(batchedEvents: String?): Boolean {

        val intentSdkConfig = objectFactory
            .get(IntentSdkConfig::class.java)
        val localEventSizeLimit = intentSdkConfig.store.getSharedPreferences()
            .getLong(
                "event_local_event_size_limit",
                100L)

        // number of stored events = number of delimiters + 1
        val currentLocalEventSize = if (batchedEvents != null && !batchedEvents.isBlank()) {
            var count = 1
            var index = 0
            while (index != -1) {
                // Each search starts just past the previous match, so matches never overlap.
                index = batchedEvents.indexOf(subPartsDelimiter, index)
                if (index != -1) {
                    count++
                    index += subPartsDelimiter.length
                }
            }
            count
        } else
            0

        return (currentLocalEventSize.toLong() > localEventSizeLimit)
    }

}

/**
 * Run by the timeout task; shutting down lets the executor's thread end, and the loop stops at its
 * next flag check.
 */
private fun stopEventSync(shouldEventSyncHappen: Ref.BooleanRef, executor: ScheduledExecutorService) {
    Logger.log("EventIng", "stopping event sync", null)
    shouldEventSyncHappen.element = false
    executor.shutdown()
}
