package webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import base.CallbackInvoker
import events.ObjectFactory

/**
 * Shows the pay page. The page reads its context through `PayPage.getPayPageContext()`, the
 * "payPageContext" value of the SDK session's factory.
 */
class WebViewFragment : Fragment() {

    private var dataFactory: ObjectFactory? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // After recreation the fragment is rebuilt without its factory: use the host's.
        val factory = dataFactory ?: (activity as CallbackInvoker).dataFactory
        return WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            addJavascriptInterface(PayPage(factory), "PayPage")
            loadUrl(requireArguments().getString(ARG_URL)!!)
        }
    }

    class PayPage(private val dataFactory: ObjectFactory) {
        @JavascriptInterface
        fun getPayPageContext(): String? = dataFactory.getValue("payPageContext")?.toString()
    }

    companion object {
        private const val ARG_URL = "url"

        fun newInstance(url: String, dataFactory: ObjectFactory) = WebViewFragment().also {
            it.arguments = Bundle().apply { putString(ARG_URL, url) }
            it.dataFactory = dataFactory
        }
    }
}
