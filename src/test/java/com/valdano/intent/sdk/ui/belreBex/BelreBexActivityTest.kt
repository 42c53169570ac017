/*
 * Drives BelreBexActivity end to end with a page response passed in the B2B_PG_Response extra. For
 * each response type it checks what the activity starts, the result code and extras it finishes
 * with, and which events it stores. An INTENT page opens an installed UPI app only once, even
 * across recreation, and returns either the app's answer or the stored FAILED text. Missing apps,
 * rejected web view URLs, ERROR pages and unparseable pages finish cancelled with an error code. A
 * WEBVIEW page shows the pay page, and a COLLECT page finishes OK.
 */
package com.valdano.intent.sdk.ui.belreBex

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.WebView
import com.valdano.intent.sdk.R
import events.ServiceLocator
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import storage.PreferenceStore
import webview.WebViewFragment

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BelreBexActivityTest {

    @Before
    fun setUp() {
        // A fresh SDK session per test; its background start (sync, upload) is not under test here.
        ServiceLocator.factory = null
        ServiceLocator.startJob = Job().apply { complete() }
    }

    private val upiUri = "upi://pay?pa=shop@bank&am=10"

    /**
     * Runs every task queued on the paused main looper, so launches and results are handled before
     * the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(page: String) = Robolectric.buildActivity(
        BelreBexActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BelreBexActivity::class.java)
            .putExtra("B2B_PG_Response", page)
    ).setup().also { idle() }

    /**
     * Builds a page response JSON. A null field value is written as JSON null, which the view
     * model's text helper reads back as null.
     */
    private fun page(type: String, vararg fields: Pair<String, Any?>) = JSONObject().put("type", type)
        .apply { fields.forEach { put(it.first, it.second ?: JSONObject.NULL) } }.toString()

    /**
     * The store's FAILED entry is what the activity returns when the UPI app is cancelled without
     * a response.
     */
    private fun intentPage(pkg: String?) = page(
        "INTENT", "intentUri" to upiUri, "packageName" to pkg,
        "store" to JSONObject().put("FAILED", "Status=FAILURE")
    )

    /**
     * Registers an activity for the package that accepts VIEW intents with the upi scheme, so the
     * package manager can resolve the payment intent.
     */
    private fun installUpiApp(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Pay")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        }
    }

    /**
     * Joins every stored preference value into one text, so checking that an event name appears
     * anywhere in it is enough.
     */
    private fun events() = ServiceLocator.getObjectFactory().get(PreferenceStore::class.java)
        .getSharedPreferences().all.values.joinToString()

    private fun assertResult(activity: Activity, code: Int, key: String, value: String?) {
        assertTrue(activity.isFinishing)
        assertEquals(code, shadowOf(activity).resultCode)
        assertEquals(value, shadowOf(activity).resultIntent.getStringExtra(key))
    }

    @Test
    fun intentResponse_opensUpiAppOnceAcrossRecreation_andReturnsItsResult() {
        installUpiApp("com.upi.app")
        val controller = launch(intentPage("com.upi.app"))
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals("com.upi.app", started.intent.`package`)
        assertEquals(upiUri, started.intent.dataString)

        // After recreation the view model keeps its first result, so the UPI app must not be
        // started a second time.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The result is delivered through the recreated activity's registry under the first
        // request code, which shows that the result handling survives recreation.
        activity.activityResultRegistry.dispatchResult(
            started.requestCode, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS")
        )
        idle()
        assertResult(activity, Activity.RESULT_OK, "key_txn_result", "txnId=1&Status=SUCCESS")
        listOf("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS", "B2B_PG_UPI_APP_RETURNED_RESULT", "B2B_PG_MERCHANT_RESULT_SENT")
            .forEach { assertTrue(it, events().contains(it)) }
    }

    @Test
    fun cancelledUpiAppWithoutResponse_returnsTheStoredFailedResponse() {
        installUpiApp("com.upi.app")
        val activity = launch(intentPage("com.upi.app")).get()
        val started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result with no intent carries no response extra, so the activity falls back
        // to the FAILED text from the page's store.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertResult(activity, Activity.RESULT_CANCELED, "key_txn_result", "Status=FAILURE")
    }

    @Test
    fun intentResponse_withUnresolvedOrMissingApp_finishesWithItsErrorCode() {
        // A package that is not installed and a null package each give their own error code, and
        // neither case starts an activity.
        mapOf(
            "com.absent.app" to "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
            null to "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL"
        ).forEach { (pkg, code) ->
            val activity = launch(intentPage(pkg)).get()
            assertNull(shadowOf(activity).nextStartedActivityForResult)
            assertResult(activity, Activity.RESULT_CANCELED, "key_error_code", code)
        }
    }

    @Test
    fun webViewResponse_opensAllowedPayPage_andRejectsOtherUrls() {
        val url = "https://checkout.pay.example/p/1"
        val activity = launch(page("WEBVIEW", "url" to url, "payPageContext" to "ctx-1")).get()
        val web = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.view as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val payPage = shadowOf(web).getJavascriptInterface("PayPage") as WebViewFragment.PayPage
        assertEquals("ctx-1", payPage.getPayPageContext())
        assertFalse(activity.isFinishing)
        assertTrue(events().contains("B2B_PG_WEBVIEW_OPENING_STARTED"))

        // One URL is on another host and one uses plain http. Each finishes cancelled and echoes
        // the URL back as the error result.
        listOf("https://pay.example.other.com/p", "http://checkout.pay.example/p").forEach {
            val rejected = launch(page("WEBVIEW", "url" to it)).get()
            assertResult(rejected, Activity.RESULT_CANCELED, "key_error_code", "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR")
            assertEquals(it, shadowOf(rejected).resultIntent.getStringExtra("key_error_result"))
        }
    }

    @Test
    fun errorUnparseableAndCollectResponses_finishWithTheirResults() {
        val error = launch(page("ERROR", "message" to "declined")).get()
        assertResult(error, Activity.RESULT_CANCELED, "key_error_code", "ERROR_B2B_API_RETURNED_ERROR")
        assertEquals("declined", shadowOf(error).resultIntent.getStringExtra("key_error_result"))

        // Text that is not JSON becomes a ParseError, which finishes with the parse error code.
        val unparseable = launch("not a page response").get()
        assertResult(unparseable, Activity.RESULT_CANCELED, "key_error_code", "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE")

        assertResult(launch(page("COLLECT")).get(), Activity.RESULT_OK, "key_txn_result", "OK")
    }
}
