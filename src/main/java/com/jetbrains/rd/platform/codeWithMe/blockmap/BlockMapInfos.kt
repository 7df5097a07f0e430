/*
 * Declares two serializable classes, FileInfo and ChunkInfo, with no properties.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

@Serializable
class FileInfo

@Serializable
class ChunkInfo
