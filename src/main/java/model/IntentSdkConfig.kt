package model

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.FactoryParams
import events.ObjectFactory
import storage.PreferenceStore

/** The SDK config, kept in its own preferences file apart from the event list. */
class IntentSdkConfig : ObjectFactoryInitializationStrategy {

    lateinit var preferenceStore: PreferenceStore

    val store: PreferenceStore
        get() = preferenceStore

    override fun initialize(objectFactory: ObjectFactory, factoryParams: FactoryParams?) {
        preferenceStore = PreferenceStore("intent_sdk_config").also { it.initialize(objectFactory, factoryParams) }
    }

    override fun keepsInstance(): Boolean = true
}
