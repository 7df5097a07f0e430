/*
 * Tests the session fingerprint file and the helpers of file-based settings sync. For fingerprints
 * it checks where the file lives, that writes and timed updates keep one entry per fingerprint,
 * filtering by age, and that a broken file reads as empty. For settings files it checks hashing,
 * name validation, statistics logging and the JSON form of a file event.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.application.PathManager
import com.jetbrains.rd.platform.codeWithMe.fingerprint.Fingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncGeneralCollector
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.HashHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SecurityHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import fleet.rpc.core.Blob
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FingerprintAndSettingsFilesTest {
  init {
    TestPaths.ensure()
  }

  @Test
  fun `session fingerprints are kept once each in the log folder's sessions json`() = runBlocking {
    val manager = FingerprintJsonManager()
    val file = manager.getProjectFingerprintFilePath()!!
    // The expected path is under the log folder that TestPaths set through idea.log.path.
    assertEquals(PathManager.getLogDir().resolve("sessions.json"), file)
    manager.writeSessionFingerprint(Fingerprint("a", 1))
    // runBlocking runs this child on its own single thread, so the updates advance only while the
    // delay below suspends the test; cancel then stops them.
    val job = launch { manager.startFingerprintTimeUpdates { Fingerprint("a", 0) } }
    delay(500)
    job.cancel()
    val stored = manager.getFingerprints(file, false).single()
    assertEquals("a", stored.fingerprint)
    // The 0 time given by the update lambda is expected to be replaced by the current time, within
    // ten seconds.
    assertTrue(System.currentTimeMillis() - stored.sessionTime < 10_000)
  }

  @Test
  fun `old fingerprints are filtered and a broken file reads as empty`() {
    val manager = FingerprintJsonManager()
    val file = Files.createTempFile("sessions", ".json")
    val now = System.currentTimeMillis()
    // The timestamps are now minus 15 days and now; with the filter flag true, only the current
    // entry is expected back.
    file.writeText(Json.encodeToString(listOf(Fingerprint("old", now - 15L * 24 * 3600 * 1000), Fingerprint("new", now))))
    assertEquals(listOf("new"), manager.getFingerprints(file, true).map { it.fingerprint })
    assertEquals(2, manager.getFingerprints(file, false).size)
    // Invalid JSON is expected to give an empty list instead of an exception.
    file.writeText("{broken")
    assertEquals(emptyList<Fingerprint>(), manager.getFingerprints(file, true))
  }

  @Test
  fun `settings file helpers hash, validate, log and serialize`() {
    // The test expects an empty string for no bytes and 32 lowercase hex digits for content.
    assertEquals("", HashHelper.calculateSettingsFileHash(ByteArray(0)))
    assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.calculateSettingsFileHash("abc".toByteArray()))

    val options = Files.createDirectories(PathManager.getOriginalConfigDir().resolve("options"))
    // The link in the options folder points to a temporary file outside it. Like the
    // parent-relative and backslash names, it is expected to fail validation, while a plain name
    // passes.
    Files.createSymbolicLink(options.resolve("linked.xml"), Files.createTempFile("target", ".xml"))
    assertEquals(listOf(true, false, false, false),
                 listOf("editor.xml", "../editor.xml", "a\\b.xml", "linked.xml").map(SecurityHelper::validateSettingsFile))

    FileBasedSettingsSyncGeneralCollector.logSettingsFileNotIncludedInFirstInitialSync()
    // The collector group keeps the ids of logged events, so the last id must be the event just
    // logged.
    assertEquals("settings.file.not.included.in.first.initial.sync", FileBasedSettingsSyncGeneralCollector.getGroup().loggedEvents.last())

    val event: SettingsFileEvent = SettingsFileEvent.Update.Written("a.xml", Blob(byteArrayOf(1, 2, 3)))
    // Decoded as the base type and cast back, so the JSON must name the Written subclass as well
    // as carry the blob bytes.
    val back = Json.decodeFromString<SettingsFileEvent>(Json.encodeToString(event)) as SettingsFileEvent.Update.Written
    assertEquals(Blob(byteArrayOf(1, 2, 3)), back.blob)
    assertFalse(back.file.isEmpty())
  }
}
