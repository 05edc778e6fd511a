/*
 * Wraps a list of EventForRequest values in one serializable object.
 */
package so.clix.services

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes this as an object whose only field is the events array.
 */
@Serializable
internal data class CreateEventsRequest(val events: List<EventForRequest>)
