/*
 * Drops all locally stored events when their count passes the configured limit, then records that
 * drop as a new event. The stored string is read under the same key EventBatcher uses, and any
 * failure is only logged.
 */
package events

import logging.Logger
import storage.PreferenceStore

internal class FlushEventsJob {

    suspend operator fun invoke() {

        ServiceLocator.ensureInitialized()

        try {
            val objectFactory = ServiceLocator.getObjectFactory()
            val preferenceStore = objectFactory.get(PreferenceStore::class.java)

            val batchedEventsStr = preferenceStore.getSharedPreferences().getString(
                "1bca992e", null
            )

            if (batchedEventsStr != null
                && !batchedEventsStr.isBlank()
            ) {

                val isOverflowing = objectFactory.get(EventBatcher::class.java)
                    .exceedsSizeLimit(batchedEventsStr)

                if (isOverflowing) {
                    Logger.log(
                        "PpeInternal",
                        "flushing all events",
                        null
                    )
                    // clear() removes every key in this preferences file, not only the event list,
                    // and commit finishes the write before the flush event goes into the emptied
                    // store.
                    preferenceStore.getSharedPreferences().edit().clear().commit()

                    try {
                        // saving event about forced flush
                        val eventBatcher = objectFactory.get(EventBatcher::class.java)
                        val eventFlushed = eventBatcher.createEvent(
                            "SDK_EVENTS_FLUSHED"
                        )
                        // saveEvent still checks isBatchingEnabled, so with batching off no flush
                        // event is stored.
                        eventBatcher.saveEvent(eventFlushed)

                    } catch (t: Exception) {
                        Logger.error(
                            "EventDebug",
                            "error in send event"
                        )
                    }
                }

            }

        } catch (t: Exception) {
            Logger.log("PpeInternal",
                "failure while checking local event size limit", t)
        }

    }

}
