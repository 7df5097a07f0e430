// Stand-in for the platform's usage statistics: a group's logged events are kept in memory and written to the log.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  private val registered = mutableSetOf<String>()

  /** The ids of the events logged in this group, in order. */
  val loggedEvents: MutableList<String> = CopyOnWriteArrayList()

  fun registerEvent(eventId: String): EventId {
    check(registered.add(eventId)) { "Event $eventId is registered twice in group $id" }
    return EventId(this, eventId)
  }

  internal fun record(eventId: String) {
    loggedEvents.add(eventId)
    Logger.getInstance("#statistics").info("event logged: group=$id version=$version event=$eventId")
  }
}
