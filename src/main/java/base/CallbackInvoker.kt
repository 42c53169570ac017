package base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.valdano.intent.sdk.R
import events.ObjectFactory
import events.ServiceLocator

/** Base of the SDK's activities: starts the SDK if the app has not, and shows the page layout. */
open class CallbackInvoker : FragmentActivity() {

    /** The SDK session's factory; EventBatcher and WebViewFragment read its values. */
    lateinit var dataFactory: ObjectFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        dataFactory = ServiceLocator.init(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_belre_bex)
    }
}
