// Stand-in for the platform's ApplicationInfo: the build number comes from the idea.build.number property.
package com.intellij.openapi.application

class BuildNumber(val productCode: String, val baselineVersion: Int, val buildNumber: Int) {
  override fun toString(): String = "$productCode-$baselineVersion.$buildNumber"
}

class ApplicationInfo private constructor(val build: BuildNumber) {
  companion object {
    private val buildInfo by lazy {
      val text = System.getProperty("idea.build.number", "IU-252.1")
      val (code, number) = if ('-' in text) text.substringBefore('-') to text.substringAfter('-') else "IU" to text
      ApplicationInfo(BuildNumber(code, number.substringBefore('.').toInt(), number.substringAfter('.', "0").substringBefore('.').toIntOrNull() ?: 0))
    }

    @JvmStatic fun getInstance(): ApplicationInfo = buildInfo
  }
}
