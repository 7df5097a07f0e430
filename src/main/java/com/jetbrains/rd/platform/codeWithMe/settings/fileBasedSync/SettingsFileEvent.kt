/*
 * Sealed, serializable messages about settings files: a Request pairs a file with a hash, and an
 * Update either carries written content or reports deletion.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed interface SettingsFileEvent {
    @Serializable
    class Request(val file: String, val hash: String) : SettingsFileEvent

  @Serializable
  sealed interface Update : SettingsFileEvent {
    val file: String

    @Serializable
    class Written(override val file: String, @Serializable(with = BlobSerializer::class) val blob: Blob) : Update

    @Serializable
    class Deleted(override val file: String) : Update
  }
}
