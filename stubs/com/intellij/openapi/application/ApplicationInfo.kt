// Stand-in for the platform's ApplicationInfo: the build comes from the idea.build.number property, like IU-252.1.
package com.intellij.openapi.application

class BuildNumber(val baselineVersion: Int)

class ApplicationInfo private constructor(val build: BuildNumber) {
  companion object {
    private val buildInfo by lazy {
      val number = System.getProperty("idea.build.number", "IU-252.1").substringAfter('-')
      ApplicationInfo(BuildNumber(number.substringBefore('.').toInt()))
    }

    @JvmStatic fun getInstance(): ApplicationInfo = buildInfo
  }
}
