package com.valdano.intent.sdk.core

import events.FactoryParams
import events.ObjectFactory

/** How [ObjectFactory] sets up an instance it creates, and whether it keeps it. */
interface ObjectFactoryInitializationStrategy {
    fun initialize(objectFactory: ObjectFactory, factoryParams: FactoryParams?)

    fun keepsInstance(): Boolean
}
