/*
 * Serializable record of a document save: file, modification stamp and an optional saved version,
 * null when omitted.
 */
package com.intellij.platform.split.document

import com.intellij.ide.vfs.VirtualFileId
import kotlinx.serialization.Serializable

@Serializable
data class DocumentSaveEvent(val fileId: VirtualFileId,
                             val documentModificationStamp: Long,
                             val savedVersion: DocumentVersionStamp? = null) {
  companion object
}
