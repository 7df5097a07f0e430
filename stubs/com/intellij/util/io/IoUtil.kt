// Stand-in for the platform's io helpers: file attributes, digests and hex hashes.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

fun Path.basicAttributesIfExists(): BasicFileAttributes? = try {
  Files.readAttributes(this, BasicFileAttributes::class.java)
}
catch (_: NoSuchFileException) {
  null
}

object DigestUtil {
  @JvmStatic fun md5(): MessageDigest = MessageDigest.getInstance("MD5")
}

fun hashToHexString(input: ByteArray, digest: MessageDigest): String =
  digest.digest(input).joinToString("") { "%02x".format(it) }
