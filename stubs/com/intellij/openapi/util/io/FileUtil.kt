// Stand-in for the platform's file utilities (FileUtil, FileSystemUtil, FileAttributes) over java.nio.
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

object FileUtil {
  /**
   * The suffix is ignored here, while the platform appends it to the directory name.
   */
  @JvmStatic fun createTempDirectory(dir: File, prefix: String, suffix: String?, deleteOnExit: Boolean): File {
    Files.createDirectories(dir.toPath())
    val file = Files.createTempDirectory(dir.toPath(), prefix).toFile()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  @JvmStatic fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean = false): File {
    val file = Files.createTempFile(prefix, suffix).toFile()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  @JvmStatic fun createTempFile(prefix: String, suffix: String?): File = createTempFile(prefix, suffix, false)

  @JvmStatic fun delete(path: java.nio.file.Path): Boolean = delete(path.toFile())

  @JvmStatic fun delete(file: File): Boolean {
    val path = file.toPath()
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      Files.newDirectoryStream(path).use { entries -> entries.forEach { delete(it.toFile()) } }
    }
    return try { Files.delete(path); true } catch (_: Exception) { false }
  }
}

class FileAttributes(val isDirectory: Boolean, val isSymLink: Boolean, val length: Long, val lastModified: Long)

object FileSystemUtil {
  @JvmStatic fun getAttributes(file: File): FileAttributes? = try {
    val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    val target = if (attributes.isSymbolicLink) runCatching { Files.readAttributes(file.toPath(), BasicFileAttributes::class.java) }.getOrNull() else attributes
    FileAttributes(target?.isDirectory ?: false, attributes.isSymbolicLink, attributes.size(), attributes.lastModifiedTime().toMillis())
  }
  catch (_: Exception) {
    null
  }
}

object FileUtilRt {
  @JvmStatic fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

  @JvmStatic fun getExtension(name: String): String = name.substringAfterLast('.', "")
}
