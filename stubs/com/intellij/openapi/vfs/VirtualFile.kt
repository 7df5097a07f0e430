// Stand-in for the platform's virtual files, on the local file system only.
package com.intellij.openapi.vfs

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(path: Path) {
  @Volatile private var nioPath: Path = path.toAbsolutePath().normalize()

  val path: String get() = nioPath.toString()
  val name: String get() = nioPath.fileName.toString()
  val isValid: Boolean get() = Files.exists(nioPath)
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  val length: Long get() = Files.size(nioPath)

  fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { Files.exists(it) }?.let(::VirtualFile)

  /**
   * No write action is demanded here, unlike the platform, which asserts one for move, rename and
   * delete.
   */
  @Throws(IOException::class)
  fun move(requestor: Any?, newParent: VirtualFile) {
    nioPath = Files.move(nioPath, newParent.nioPath.resolve(name))
  }

  @Throws(IOException::class)
  fun rename(requestor: Any?, newName: String) {
    nioPath = Files.move(nioPath, nioPath.resolveSibling(newName))
  }

  @Throws(IOException::class)
  fun delete(requestor: Any?) {
    com.intellij.openapi.util.io.FileUtil.delete(nioPath)
  }

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.nioPath == nioPath
  override fun hashCode(): Int = nioPath.hashCode()
  override fun toString(): String = "file://$path"
}

/** Files over the content load limit (idea.max.content.load.filesize, in KB) are too large to open. */
fun VirtualFile.isTooLarge(): Boolean = length > (System.getProperty("idea.max.content.load.filesize")?.toLongOrNull() ?: 20_000L) * 1024

object VfsUtil {
  /**
   * refreshIfNeeded is ignored: the file is read straight from disk.
   */
  @JvmStatic fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = file.takeIf { it.exists() }?.let { VirtualFile(it.toPath()) }
}
