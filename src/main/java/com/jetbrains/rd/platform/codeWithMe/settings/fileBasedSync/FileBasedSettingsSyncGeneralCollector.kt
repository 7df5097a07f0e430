/*
 * Defines two usage-statistics counter events that are reported when a settings file is left out
 * of, or not updated during, the first initial sync. Callers invoke the matching log function.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object FileBasedSettingsSyncGeneralCollector : CounterUsagesCollector() {
  /**
   * Each event below is registered on this group, so it must be declared first: object properties
   * initialize in declaration order.
   */
  private val GROUP = EventLogGroup("file.based.settings.sync.general", 1)
  override fun getGroup(): EventLogGroup = GROUP

  private val SETTINGS_FILE_NOT_INCLUDED_IN_FIRST_INITIAL_SYNC: EventId = GROUP.registerEvent("settings.file.not.included.in.first.initial.sync")
  /**
   * The event carries no data beyond the fact that it happened.
   */
  fun logSettingsFileNotIncludedInFirstInitialSync() = SETTINGS_FILE_NOT_INCLUDED_IN_FIRST_INITIAL_SYNC.log()

  private val SETTINGS_FILE_UPDATE_SKIPPED_DURING_FIRST_INITIAL_SYNC: EventId =
    GROUP.registerEvent("settings.file.update.skipped.during.first.initial.sync")
  fun logSettingsFileUpdateSkippedDuringFirstInitialSync() = SETTINGS_FILE_UPDATE_SKIPPED_DURING_FIRST_INITIAL_SYNC.log()

}
