package model

import android.content.Intent

/** The result text a UPI app returns in its result intent's "response" extra. */
class UpiResponse(private val response: String) {

    override fun toString() = response

    object Factory {
        fun parse(intent: Intent?): UpiResponse? =
            intent?.getStringExtra("response")?.let { UpiResponse(it) }
    }
}
