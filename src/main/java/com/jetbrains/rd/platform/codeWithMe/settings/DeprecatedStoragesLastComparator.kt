package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.components.Storage

/**
 * Orders a component's storages so that the current ones come before the deprecated ones.
 */
@Suppress("FINAL_UPPER_BOUND")
internal class DeprecatedStoragesLastComparator<T : Storage> : Comparator<T> {
  /**
   * False sorts before true, so current storages come first; equal storages keep the sort's order.
   */
  override fun compare(a: T, b: T): Int = a.deprecated.compareTo(b.deprecated)
}
