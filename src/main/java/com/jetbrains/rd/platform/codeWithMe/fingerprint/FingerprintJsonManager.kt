/*
 * Stores session fingerprints as a JSON list in sessions.json under the IDE log directory. An
 * update reads the list without entries older than fourteen days, replaces any entry with the same
 * fingerprint value and rewrites the whole file. File access goes through one shared lock, and I/O
 * or parse failures are logged, not thrown.
 */
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal class FingerprintJsonManager {
  companion object {
    val LOG = Logger.getInstance(FingerprintJsonManager::class.java)
    val SESSIONS_JSON = "sessions.json"

    private val twoWeeksMillis = 14.days.inWholeMilliseconds
  }

  fun writeSessionFingerprint(currentFingerprint: Fingerprint) {
    // A null path means the file could not be created, so nothing is written.
    val filePath = getProjectFingerprintFilePath() ?: return
    addOrUpdateFingerprint(currentFingerprint, filePath)
  }

  private fun updateFingerprints(
    updatedFingerprints: List<Fingerprint>,
    filePath: Path,
  ) {
    try {
      val stringToWrite = Json.encodeToString(updatedFingerprints.toList())
      synchronized(lock) {
        filePath.writeText(stringToWrite)
      }
      LOG.trace("Fingerprints are written to the sessions json file")
    } catch (e: Exception) {
      LOG.error("Failed to write the fingerprints", e)
    }
  }

  /**
   * Holding the lock across read, modify and write stops concurrent updates from dropping each
   * other's entries; the nested synchronized blocks re-enter the same monitor. A failed read
   * yields an empty list, so the file is rewritten with just this entry.
   */
  internal fun addOrUpdateFingerprint(fingerprint: Fingerprint, filePath: Path) = synchronized(lock) {
    val fingerprints = getFingerprints(filePath, true).toMutableList()
    fingerprints.removeAll { it.fingerprint == fingerprint.fingerprint }
    fingerprints.add(fingerprint)
    updateFingerprints(fingerprints, filePath)
  }

  fun getFingerprints(file: Path?, filterOld: Boolean): List<Fingerprint> {
    if (file == null) return emptyList()
    @Suppress("IO_FILE_USAGE")
    val fingerprintList: List<Fingerprint> = try {
      val fileContent = synchronized(lock) {
        file.readText()
      }
      // A newly created file is empty, and empty text is not valid JSON.
      if (fileContent.isEmpty()) {
        emptyList()
      }
      else {
        LOG.trace("Fingerprints are read from the sessions json file")
        Json.decodeFromString(fileContent)
      }
    }
    catch (e: Exception) {
      LOG.error("Failed to get fingerprints from file", e)
      emptyList()
    }
    if (!filterOld) return fingerprintList
    val nowTime = System.currentTimeMillis()
    // Example: an entry 15 days old is more than 14 days older than now, so it is dropped.
    return fingerprintList.filter { nowTime - it.sessionTime < twoWeeksMillis }
  }

  suspend fun startFingerprintTimeUpdates(getFingerprint: () -> Fingerprint) {
    // coroutineScope waits for its launched child, so this call suspends until the update job ends
    // or is cancelled.
    coroutineScope {
      launch(Dispatchers.IO) {
        updateFingerprintTimes(getFingerprint)
      }
    }
  }

  fun getProjectFingerprintFilePath(): Path? {
    return try {
      PathManager.getLogDir().resolve(SESSIONS_JSON).apply {
        if (!exists()) {
          Files.createFile(this)
        }
      }
    }
    catch (e: Exception) {
      LOG.error("Failed to create sessions.json file", e)
      //cannot create a file - nothing to do
      null
    }
  }
}
