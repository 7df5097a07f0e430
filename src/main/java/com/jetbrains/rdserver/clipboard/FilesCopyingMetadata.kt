package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.vfs.VirtualFile

/**
 * What to load from the other side and where: the remote files, the folder they go to, whether an existing
 * file is asked about before it is overwritten, and whether the loaded files open in editors.
 */
class FilesCopyingMetadata(
  val filesData: List<NewFileData>,
  val effectiveTargetDirectory: VirtualFile,
  val suggestOverwritingFiles: Boolean,
  val openFilesInEditor: Boolean,
)
