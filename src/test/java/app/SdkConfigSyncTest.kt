/*
 * Tests SdkConfigSync.syncConfig against a local PayApiServer stub. A good config is written key
 * by key into the config preferences along with a validity deadline. A failing call stores a retry
 * deadline, and a wrongly typed field stops the writes partway. Every sync also records an outcome
 * event in the event preferences, which the tests read back as JSON. setUp resets the shared
 * EventBatcher and ServiceLocator state and points the metadata at merchant M1 and the stub's URL.
 */
package app

import app.api.ConfigKeys
import app.config.SdkConfigSync
import events.EventBatcher
import events.ObjectFactory
import events.ServiceLocator
import kotlinx.coroutines.runBlocking
import model.IntentSdkConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paystub.PayApiServer
import storage.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class SdkConfigSyncTest {
    /**
     * A new server is started for each test instance and closed in tearDown, so requests and
     * configs do not carry over between tests.
     */
    private val server = PayApiServer().start()
    private val of = ObjectFactory(RuntimeEnvironment.getApplication())
    private val prefs get() = of.get(IntentSdkConfig::class.java).store.getSharedPreferences()

    @Before
    fun setUp() {
        EventBatcher.syncRunning = false
        ServiceLocator.startJob = null
        ServiceLocator.factory = of
        ObjectFactory.putMetaData(ConfigKeys.MERCHANT_ID, "M1")
        ObjectFactory.putMetaData(ConfigKeys.API_BASE_URL, server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    private fun sync() = runBlocking { SdkConfigSync.syncConfig(of) }
    /**
     * The stored events are one string under a fixed key, split on a separator into one JSON
     * object per event.
     */
    private fun events() = of.get(PreferenceStore::class.java).getSharedPreferences().getString("1bca992e", "")!!
        .split("@%#").map(::JSONObject)

    @Test
    fun storesTheMerchantsSettingsAndSkipsSyncWhileValid() {
        server.putConfig("M1", JSONObject("""{"eventBatching":{"enabled":true,"eventIngestionEnabled":true,
            "timeoutMs":9000,"delayMs":700,"batchSize":3,"localEventSizeLimit":50},"validForMs":600000,
            "sdk_config_is_should_show_enabled":true,"paymentOptions":{"enabled":true,"timeoutMs":7000}}"""))
        val before = System.currentTimeMillis()
        sync()
        assertEquals(9000L, prefs.getLong("event_batching_timeout_ms", 0))
        assertEquals(700L, prefs.getLong("event_batching_delay_ms", 0))
        assertEquals(3, prefs.getInt("event_batching_batch_size_int", 0))
        assertEquals(50L, prefs.getLong("event_local_event_size_limit", 0))
        assertEquals(600000L, prefs.getLong("sdk_config_valid_for_ms", 0))
        // The deadline is the current time plus validForMs, so it is at least the time before the
        // call plus 600000.
        assertTrue(prefs.getLong("sdk_config_valid_till_ms", 0) >= before + 600000)
        assertTrue(prefs.getBoolean("event_batching_enabled", false) && prefs.getBoolean("sdk_config_is_should_show_enabled", false))
        assertTrue(prefs.getBoolean("payment_options_is_enabled", false))
        assertEquals(7000L, prefs.getLong("payment_options_api_timeout", 0))
        assertEquals("SDK_SYNC_CONFIG_SUCCESS", events().single().getString("eventName"))
        runBlocking { of.get(EventBatcher::class.java).sendBatch(of.get(PreferenceStore::class.java), 3) }
        // This second sync falls inside the 600000 ms window, so it must not fetch again: only one
        // GET is counted and the batch size stays 3.
        sync()
        assertEquals(1, server.requests.count { it.startsWith("GET") })
        assertEquals(3, prefs.getInt("event_batching_batch_size_int", 0))
    }

    @Test
    fun failedCallStoresRetryExpiryAndFailedEvent() {
        ObjectFactory.putMetaData(ConfigKeys.MERCHANT_ID, "UNKNOWN")
        // With validForMs preset to 60000, a failed call still sets a deadline one minute ahead,
        // so the later sync sends no request.
        of.get(IntentSdkConfig::class.java).preferenceStore.putLong("sdk_config_valid_for_ms", 60000)
        val before = System.currentTimeMillis()
        sync()
        assertTrue(prefs.getLong("sdk_config_valid_till_ms", 0) in before + 60000..System.currentTimeMillis() + 60000)
        assertFalse(prefs.contains("event_batching_batch_size_int"))
        val event = events().single()
        assertEquals("SDK_SYNC_CONFIG_FAILED", event.getString("eventName"))
        assertEquals(404, event.getJSONObject("eventData").getInt("responseCode"))
        assertTrue(event.getJSONObject("eventData").getString("error").contains("MERCHANT_NOT_FOUND"))
        sync()
        assertEquals(1, server.requests.size)
    }

    @Test
    fun wronglyTypedFieldKeepsEarlierWritesAndRecordsStoreFailure() {
        // batchSize is a string here. timeoutMs, which comes before it, is kept, while
        // localEventSizeLimit and the validity deadline after it are never written.
        server.putConfig("M1", JSONObject("""{"eventBatching":{"timeoutMs":1234,"batchSize":"many","localEventSizeLimit":9},"validForMs":1000}"""))
        sync()
        assertEquals(1234L, prefs.getLong("event_batching_timeout_ms", 0))
        assertFalse(prefs.contains("event_local_event_size_limit") || prefs.contains("sdk_config_valid_till_ms"))
        // The success event is recorded before the store step fails, so both events appear in that
        // order.
        assertEquals(listOf("SDK_SYNC_CONFIG_SUCCESS", "SDK_SYNC_CONFIG_STORE_FAILED"), events().map { it.getString("eventName") })
        assertTrue(events()[1].getJSONObject("eventData").has("error"))
    }
}
