/*
 * Internal kotlinx-serializable wrapper holding a single list of Event objects.
 */
package so.clix.services

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateEventsResponse(val events: List<Event>)
