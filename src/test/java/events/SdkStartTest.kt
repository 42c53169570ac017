/*
 * Tests how an SDK session starts and moves its events. ServiceLocator.init reads the manifest
 * metadata, returns one shared factory and runs a start job that syncs the config and uploads.
 * sendEvent stores events with common fields attached. runEventSync uploads one batch of the
 * configured size, but only when online, not already running and with batching on. FlushEventsJob
 * trims the store once it passes its local limit. setUp clears the static state so each test
 * builds its own factory.
 */
package events

import android.net.ConnectivityManager
import android.os.Bundle
import app.api.ConfigKeys
import kotlinx.coroutines.runBlocking
import model.IntentSdkConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paystub.PayApiServer
import storage.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val server = PayApiServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var of: ObjectFactory

    @Before
    fun setUp() {
        EventBatcher.syncRunning = false
        ServiceLocator.startJob = null
        ServiceLocator.factory = null
        ObjectFactory.putMetaData(ConfigKeys.MERCHANT_ID, "M1")
        ObjectFactory.putMetaData(ConfigKeys.API_BASE_URL, server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Makes a new factory and installs it as the ServiceLocator's, so code that asks
     * ServiceLocator for the factory gets this one.
     */
    private fun factory() = ObjectFactory(app).also { of = it; ServiceLocator.factory = it }
    private fun config() = of.get(IntentSdkConfig::class.java).preferenceStore
    private fun stored() = of.get(PreferenceStore::class.java).getSharedPreferences().getString("1bca992e", null)
        ?.split("@%#")?.map(::JSONObject) ?: emptyList()
    private fun names(events: List<JSONObject>) = events.map { it.getString("eventName") }
    private fun sync() = runBlocking { of.get(EventBatcher::class.java).runEventSync() }

    @Test
    fun startReadsManifestThenFlushesSyncsAndUploadsOnce() {
        server.putConfig("M7", JSONObject("""{"eventBatching":{"timeoutMs":50,"delayMs":1000,"batchSize":2}}"""))
        // Sets the app's manifest metadata, which init must read in place of setUp's M1 values.
        // APP_ID is stored as an Int and reads back as the string 42.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString(ConfigKeys.MERCHANT_ID, "M7"); putInt(ConfigKeys.APP_ID, 42)
                putString(ConfigKeys.API_BASE_URL, server.baseUrl)
            }
        val started = ServiceLocator.init(app)
        // A second init and ensureInitialized both return the first factory rather than making a
        // new one.
        assertSame(started, ServiceLocator.init(app))
        assertSame(started, ServiceLocator.ensureInitialized())
        runBlocking { ServiceLocator.startJob!!.join() }
        of = started
        assertEquals("42", ObjectFactory.getMetaData(ConfigKeys.APP_ID))
        assertEquals(2, config().getSharedPreferences().getInt("event_batching_batch_size_int", 0))
        // Exactly one config GET for M7 and one events POST are made: the start job syncs first,
        // then uploads the success event.
        assertEquals(listOf("GET ${PayApiServer.CONFIG_PREFIX}M7/config", "POST ${PayApiServer.EVENTS_PATH}"), server.requests)
        assertEquals(listOf("SDK_SYNC_CONFIG_SUCCESS"), names(server.batches.single().events))
    }

    @Test
    fun savedEventsCarryCommonFieldsAndUploadInBatchesOfTheSyncedSize() {
        factory().putValue("transactionId", "T1")
        config().setBatchSize(2)
        config().putLong("event_batching_timeout_ms", 50)
        config().putLong("event_batching_delay_ms", 1000)
        for (i in 0..4) mapOf("n" to i).sendEvent("E$i")
        val data = stored().map { it.getJSONObject("eventData") }
        assertEquals("T1", data[0].getString("transactionId"))
        assertEquals(false, data[0].has("merchantOrderId"))
        // Session ids are stored without hyphens, and E4's event counter is four more than E0's.
        assertEquals(of.sessionId!!.replace("-", ""), data[4].getString("sessionId"))
        assertEquals(4, data[4].getInt("n"))
        assertEquals(4, data[4].getLong("sdkEventCounter") - data[0].getLong("sdkEventCounter"))
        sync()
        // With a batch size of 2, one sync uploads only E0 and E1 and leaves the other three
        // stored in order.
        assertEquals(listOf("E0", "E1"), names(server.batches.single().events))
        assertEquals(listOf("E2", "E3", "E4"), names(stored()))
    }

    @Test
    fun noUploadOfflineWhileRunningOrWithBatchingOff() {
        factory()
        config().putLong("event_batching_timeout_ms", 50)
        config().putLong("event_batching_delay_ms", 100)
        mapOf<String, Any?>().sendEvent("E")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetworkInfo
        // With no active network the first sync uploads nothing, and the syncRunning flag and
        // disabled batching block the next two syncs.
        shadowOf(cm).setActiveNetworkInfo(null)
        sync()
        shadowOf(cm).setActiveNetworkInfo(network)
        EventBatcher.syncRunning = true
        sync()
        EventBatcher.syncRunning = false
        config().putBoolean("event_batching_enabled", false)
        sync()
        assertTrue(server.batches.isEmpty())
        assertEquals(listOf("E"), names(stored()))
        config().putBoolean("event_batching_enabled", true)
        // With ingestion off, sendEvent stores nothing, yet the already stored E is still uploaded
        // once batching is back on.
        config().putBoolean("event_batching_event_ingestion_enabled", false)
        mapOf<String, Any?>().sendEvent("F")
        assertEquals(listOf("E"), names(stored()))
        sync()
        assertEquals(listOf("E"), names(server.batches.single().events))
    }

    @Test
    fun flushLeavesOnlyTheFlushEventPastTheLocalLimit() {
        factory()
        config().putLong("event_local_event_size_limit", 3)
        repeat(3) { mapOf<String, Any?>().sendEvent("E") }
        // At exactly the limit of 3 the flush keeps all events. One more event passes the limit,
        // and the next flush replaces them all with its own event.
        runBlocking { FlushEventsJob()() }
        assertEquals(3, stored().size)
        mapOf<String, Any?>().sendEvent("E")
        runBlocking { FlushEventsJob()() }
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), names(stored()))
    }
}
