package com.jetbrains.rd.platform.codeWithMe.fingerprint

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

@Serializable
data class Fingerprint(val fingerprint: String, val sessionTime: Long)

internal val lock = Any()

private val fingerprintUpdatePeriod = 1.minutes

/**
 * Rewrites the current fingerprint with a fresh session time until the calling coroutine is cancelled.
 */
internal suspend fun FingerprintJsonManager.updateFingerprintTimes(getFingerprint: () -> Fingerprint) {
  while (true) {
    // The fingerprint is fetched on every pass, so a changed one is written with the next tick.
    writeSessionFingerprint(getFingerprint().copy(sessionTime = System.currentTimeMillis()))
    // One write per minute; the loop ends only when delay throws on cancellation.
    delay(fingerprintUpdatePeriod)
  }
}
