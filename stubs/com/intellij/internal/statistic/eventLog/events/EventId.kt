// Stand-in for the platform's statistics event id.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup

class EventId(private val group: EventLogGroup, val eventId: String) {
  fun log() = group.record(eventId)
}
