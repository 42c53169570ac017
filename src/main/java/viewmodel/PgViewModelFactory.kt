package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import events.ObjectFactory

/** Creates the payment page's view model for the SDK session's factory. */
class PgViewModelFactory(
    private val dataFactory: ObjectFactory,
    @Suppress("UNUSED_PARAMETER") extras: Bundle?
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.cast(PgV2ViewModel(dataFactory))
}
