// Stand-in for the platform's annotations that say in which context a user-visible string shows.
package com.intellij.openapi.util

interface NlsContexts {
  @Retention(AnnotationRetention.BINARY)
  annotation class Tooltip
}
