/*
 * Serializable pair of an integer version value and a long hash.
 */
package com.intellij.platform.split.document

import kotlinx.serialization.Serializable

@Serializable
data class DocumentVersionStamp(val value: Int, val hash: Long) {
  companion object
}
