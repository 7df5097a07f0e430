// Stand-in for the platform's Version: a major.minor.bugfix triple parsed from the start of a text.
package com.intellij.openapi.util

data class Version(@JvmField val major: Int, @JvmField val minor: Int, @JvmField val bugfix: Int) : Comparable<Version> {
  companion object {
    private val pattern = Regex("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?")

    @JvmStatic fun parseVersion(text: String): Version? {
      val match = pattern.find(text.trim()) ?: return null
      val parts = match.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
      return Version(parts[0], parts[1], parts[2])
    }
  }

  override fun compareTo(other: Version): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.bugfix })

  override fun toString(): String = "$major.$minor.$bugfix"
}
