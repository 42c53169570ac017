package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import response.ApiResponse
import response.ApiResult

/** The payment page's state: the page response, what it parsed to, and the progress flag. */
abstract class BasePgViewModel : ViewModel() {

    val resultLiveData: MutableLiveData<ApiResult<ApiResponse>> = MutableLiveData()
    val progressLiveData: MutableLiveData<Boolean> = MutableLiveData()

    var pageResponse: String? = null
        protected set
    var targetPackageName: String? = null
        protected set
    var pgSdkStore: PgSdkStore = PgSdkStore()
        protected set

    abstract fun initialize(pageResponse: String?)

    abstract fun logFailure(intentUri: String, packageName: String?, failureReason: String)

    abstract fun handleCollect()
}
