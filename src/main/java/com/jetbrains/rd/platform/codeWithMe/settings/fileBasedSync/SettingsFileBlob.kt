/*
 * Serializable pair of a settings file name and a content blob, with the blob encoded through
 * BlobSerializer.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.Serializable

@Serializable
class SettingsFileBlob(
  val file: String,
  @Serializable(with = BlobSerializer::class)
  val blob: Blob,
)
