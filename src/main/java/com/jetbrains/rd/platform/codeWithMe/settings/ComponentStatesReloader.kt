package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.getOrLogException
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the state of every component named in [mergedEvents]; a failure for one component is logged
 * and does not stop the remaining reloads.
 */
internal class ComponentStatesReloader(
  private val mergedEvents: List<ReloadEvent>,
  private val service: RdSettingsStorageService,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Reloads run in the caller's context; ReloadBatchCollector runs this on the EDT.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Events are handled one after another in list order; a thrown reload moves on to the next
    // event instead of cancelling the rest.
    mergedEvents.forEach { event ->
      @Suppress("RAW_RUN_CATCHING_IS_USED")
      runCatching {
        // Each reload receives only the keys carried by its own event, not the keys of other
        // events in the list.
        service.forceReloadComponentState(event.componentName, event.effectiveKeys, event.reloadReason)
      }.getOrLogException(logger)
    }
  }
}
