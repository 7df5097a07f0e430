/*
 * Serializable record of a directory's file entries, chunk entries, hash algorithm name and chunk
 * size limits.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys deserialize to empty lists, SHA-256 and sizes 512,
 * 2048, 16384.
 */
@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks: List<ChunkInfo> = emptyList(),
  val algorithm: String = "SHA-256",
  val minSize: Int = 512,
  val maxSize: Int = 16384,
  val normalSize: Int = 2048,
)
