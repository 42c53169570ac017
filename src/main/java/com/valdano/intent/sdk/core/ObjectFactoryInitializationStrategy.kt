package com.valdano.intent.sdk.core

import events.FactoryParams
import events.ObjectFactory

/** How [ObjectFactory] sets up an instance it creates, and whether it keeps it. */
interface ObjectFactoryInitializationStrategy {
    fun a(objectFactory: ObjectFactory, factoryParams: FactoryParams?)

    fun a(): Boolean
}
