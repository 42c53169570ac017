/*
 * Takes a payment API response string, from the launching intent or from saved state, gives it to
 * a view model, and turns the view model's results into one of several outcomes. The outcomes are
 * finishing with an error, opening a target app by deep link, showing a web view fragment, or
 * handling a collect flow. Each outcome ends by posting a ResultState to resultLiveData, or by
 * finishing directly. The observer routes that ResultState back into handleApiResponse, which sets
 * the activity result and finishes. The deeplinkLaunched flag and the page response are saved
 * across recreation, so a restored activity resumes the same flow without relaunching the target
 * app.
 */
package com.valdano.intent.sdk.ui.belreBex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import base.CallbackInvoker
import com.valdano.intent.sdk.R
import events.sendEvent
import java.net.URL
import logging.Logger
import model.UpiResponse
import response.ApiResponse
import response.ApiResult
import response.CollectResponse
import response.ErrorResponse
import response.IntentResponse
import response.ParseError
import response.ResultState
import response.WebViewResponse
import viewmodel.BasePgViewModel
import viewmodel.PgV2ViewModel
import viewmodel.PgViewModelFactory
import webview.WebViewFragment

/**
 * Relies on dataFactory, which is not declared here, for the view model factory, the merchant
 * package name and the web view fragment.
 */
class BelreBexActivity : CallbackInvoker() {

    /**
     * ViewModelProvider returns the same PgV2ViewModel for this activity across configuration
     * changes, so pageResponse and the live data survive rotation.
     */
    private lateinit var viewModel: BasePgViewModel
    /**
     * Becomes true only after the target app has been started. It is saved in onSaveInstanceState
     * so that a recreated activity receiving the same IntentResponse again does not start the app
     * a second time.
     */
    private var deeplinkLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!this::viewModel.isInitialized) {
            viewModel = ViewModelProvider(
                this,
                PgViewModelFactory(dataFactory, intent.extras)
            )[PgV2ViewModel::class.java]
        }
        // The intent extra is the default. A saved value under the same key replaces it, and if no
        // value was saved, getString falls back to the extra.
        var pgApiResponse = intent.getStringExtra("B2B_PG_Response")

        savedInstanceState?.let {
            this.deeplinkLaunched =
                it.getBoolean(BUNDLE_KEY_DEEPLINK_LAUNCHED, false)
            pgApiResponse =
                it.getString("B2B_PG_Response", pgApiResponse)
        }
        // Observers are attached after initialize. LiveData hands an active observer the latest
        // value, so a result already set by initialize is still handled.
        this.viewModel.initialize(pgApiResponse)
        viewModel.resultLiveData.observe(this) { handleApiResponse(this, it) }
        viewModel.progressLiveData.observe(this) { showProgress(this, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(BUNDLE_KEY_DEEPLINK_LAUNCHED, deeplinkLaunched)
        // Only a non-blank pageResponse is saved. If it is null or blank, the key is absent and
        // onCreate falls back to the intent extra.
        viewModel.pageResponse?.takeIf { it.isNotBlank() }
            ?.let { outState.putString("B2B_PG_Response", it) }
    }


    /**
     * Registered in a property initializer, so the launcher exists before the activity starts, as
     * the activity result API requires.
     */
    private val appLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onUpiAppResult(this, result)
        }

    companion object {
        private const val TAG = "PgActivity"
        private const val BUNDLE_KEY_DEEPLINK_LAUNCHED = "deeplink_launched"

        /**
         * All four conditions must hold, and evaluation stops at the first failure, so URL parsing
         * runs only once the https scheme check passes. "javascript" anywhere in the string
         * rejects it, including in the path or query.
         */
        private fun isAllowedUrl(url: String): Boolean {
            val isValid = url.isNotEmpty() &&
                    url.lowercase().startsWith("https://") &&
                    URL(url).host.endsWith(".pay.example") &&
                    !url.lowercase().contains("javascript")

            Logger.debug(TAG, "$url url validity result : $isValid")
            return isValid
        }

        private fun showProgress(activity: BelreBexActivity, show: Boolean?) {
            // A null value leaves the progress bar's visibility unchanged.
            show ?: return
            activity.findViewById<View>(R.id.progressBar).visibility =
                if (show) View.VISIBLE else View.GONE
        }

        /**
         * A Success is dispatched on its data subtype, and any subtype not listed is ignored. A
         * ResultState builds the result intent and finishes the activity.
         */
        private fun handleApiResponse(activity: BelreBexActivity, result: ApiResult<ApiResponse>) {
            when (result) {
                is ApiResult.Success -> {
                    Logger.info(TAG, "handling api response: ${result.data}")
                    when (val response = result.data) {
                        is ErrorResponse -> activity.finishWithError(
                            "ERROR_B2B_API_RETURNED_ERROR",
                            response.message
                        )

                        is ParseError -> activity.finishWithError(
                            "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE",
                            response.message
                        )

                        is IntentResponse -> {
                            // The uri is parsed before the package check so that the failure log
                            // can include it.
                            val uri = Uri.parse(response.intentUri)
                            val packageNameForIntent = response.packageName
                            // The error path does not return; the isFinishing check below stops the launch
                            if (packageNameForIntent.isNullOrBlank()) {
                                activity.viewModel.logFailure(
                                    intentUri = uri.toString(),
                                    packageName = packageNameForIntent,
                                    failureReason = "TARGET_APP_PACKAGE_NAME_NULL"
                                )
                                Logger.info(TAG, "Target app package name is null")
                                activity.finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                            } else if (activity.deeplinkLaunched) {
                                Logger.info(TAG, "app intent was already launched")
                                return
                            }

                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // setPackage limits resolution to that single app rather than any
                            // handler of the uri.
                            intent.setPackage(packageNameForIntent)

                            if (activity.isFinishing) {
                                Logger.info(TAG, "activity is finishing, cannot launch intent")
                                return
                            }
                            // Check if any package can resolve the deep link
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                val intentUri = uri.toString()
                                val merchantAppId =
                                    activity.dataFactory.getContext()?.packageName ?: ""
                                mapOf(
                                    "intentUri" to intentUri,
                                    "targetPackageName" to packageNameForIntent,
                                    "merchantAppId" to merchantAppId
                                ).sendEvent(eventName = "B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS")

                                Logger.info(TAG, "starting app $packageNameForIntent")
                                activity.appLauncher.launch(intent)
                                // Set right after launch; onSaveInstanceState persists it, and
                                // later IntentResponses return early at the check above.
                                activity.deeplinkLaunched = true
                            } else {
                                Logger.info(TAG, "$packageNameForIntent cannot resolve intent")
                                activity.viewModel.logFailure(
                                    intentUri = uri.toString(),
                                    packageName = packageNameForIntent,
                                    failureReason = "INTENT_RESOLVE_ACTIVITY_NULL"
                                )
                                activity.finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
                            }
                        }

                        is WebViewResponse -> {
                            val url = response.url
                            val payPageContext = response.payPageContext
                            val merchantAppId = activity.dataFactory.getContext()?.packageName ?: ""
                            // The event is sent before validation, so rejected URLs are recorded
                            // too.
                            mapOf(
                                "url" to url,
                                "merchantAppId" to merchantAppId
                            ).sendEvent(eventName = "B2B_PG_WEBVIEW_OPENING_STARTED")

                            // Null or blank is checked first, so isAllowedUrl never receives null.
                            // A rejected url is passed back as key_error_result.
                            if (url.isNullOrBlank() || !isAllowedUrl(url)) {
                                activity.finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
                            } else {
                                Logger.info(TAG, "opening in wv")
                                activity.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                    View.GONE
                                // payPageContext is stored before the fragment is created from the
                                // same dataFactory.
                                activity.dataFactory.putValue(
                                    "payPageContext",
                                    payPageContext
                                )
                                // replace removes any fragment already in the container. commit is
                                // asynchronous, so the fragment appears after this method returns.
                                activity.supportFragmentManager
                                    .beginTransaction()
                                    .replace(
                                        activity.findViewById<FragmentContainerView>(R.id.fragmentContainer).id,
                                        WebViewFragment.newInstance(url, activity.dataFactory)
                                    )
                                    .commit()
                            }
                        }

                        is CollectResponse -> {
                            activity.viewModel.handleCollect()

                            // This ResultState reaches the observer in onCreate and comes back
                            // through the ResultState branch, finishing with RESULT_OK and
                            // key_txn_result "OK".
                            activity.viewModel.resultLiveData.value =
                                ResultState("OK", false, null)
                        }

                        else -> Unit
                    }
                }

                is ResultState -> {
                    val txnResult = result.txnResult
                    val isCancelled = result.isCancelled
                    val extras = result.extras
                    val intent = Intent()
                    intent.putExtra("key_txn_result", txnResult)
                    // Extras are added after key_txn_result, so an extras entry with the same key
                    // overwrites it.
                    extras?.let {
                        intent.putExtras(it)
                    }

                    Logger.info(
                        TAG,
                        "exiting, was cancelled = $isCancelled, key_txn_result = $txnResult"
                    )
                    // A null isCancelled is treated as not cancelled and finishes with RESULT_OK.
                    if (isCancelled == true) {
                        activity.finishWithResult(Activity.RESULT_CANCELED, intent)
                    } else {
                        activity.finishWithResult(Activity.RESULT_OK, intent)
                    }
                }
            }
        }

        /**
         * Receives the target app's result and turns it into a ResultState, which the
         * resultLiveData observer routes back into handleApiResponse to finish the activity.
         */
        private fun onUpiAppResult(activity: BelreBexActivity, result: ActivityResult) {
            val resultCode = result.resultCode
            val isCancelled = resultCode == Activity.RESULT_CANCELED
            val parsedResponse = UpiResponse.Factory.parse(result.data)?.toString()
            // Only a cancelled result falls back to the stored failure response
            val upiResponseResult = if (isCancelled) {
                // For example, if the app returns RESULT_CANCELED with no parsable data, the
                // stored "FAILED" value becomes the transaction result. If it returns RESULT_OK
                // with unparsable data, the transaction result is null.
                parsedResponse ?: activity.viewModel.pgSdkStore.get("FAILED")?.asString()
            } else {
                parsedResponse
            }
            mapOf(
                "response" to upiResponseResult,
                "isUserCancelled" to isCancelled,
                "targetPackageName" to activity.viewModel.targetPackageName
            ).sendEvent("B2B_PG_UPI_APP_RETURNED_RESULT")

            // The observer routes this value to handleApiResponse, which sets the result and
            // finishes.
            activity.viewModel.resultLiveData.value =
                ResultState(upiResponseResult, isCancelled, null)
        }
    }

    private fun finishWithResult(result: Int, intent: Intent) {
        // The event is sent before setResult, with empty extras reported as an empty string.
        mapOf(
            "resultCode" to result.toString(),
            "intentExtras" to (intent.extras?.toString() ?: "")
        ).sendEvent("B2B_PG_MERCHANT_RESULT_SENT")

        //Finish this activity
        setResult(result, intent)
        finish()
    }

    /**
     * Always finishes with RESULT_CANCELED. key_error_result is added only when errorResult is
     * non-null.
     */
    private fun finishWithError(errorCode: String, errorResult: String? = null) {
        val intent = Intent()
        intent.putExtra("key_error_code", errorCode)
        errorResult?.let { intent.putExtra("key_error_result", it) }
        finishWithResult(Activity.RESULT_CANCELED, intent)
    }
}
