package events

import logging.Logger

/** Records an event named [eventName] carrying this map's entries, through the kept [EventBatcher]. */
fun Map<String, Any?>.sendEvent(eventName: String) {
    try {
        val eventBatcher = ServiceLocator.getObjectFactory().get(EventBatcher::class.java)
        val event = eventBatcher.createEvent(eventName)
        for ((key, value) in this) event.put(key, value)
        eventBatcher.saveEvent(event)
    } catch (e: Exception) {
        Logger.error("EventDebug", "error in send event")
    }
}
