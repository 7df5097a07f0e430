// Stand-in for the platform's serializable virtual file id.
package com.intellij.ide.vfs

import kotlinx.serialization.Serializable

@Serializable
data class VirtualFileId(val id: Int)
