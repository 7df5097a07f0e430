// Stand-in for the platform's keyed extension bean, whose instance is created on first use.
package com.intellij.util

interface KeyedLazyInstance<T> {
  val key: String
  val instance: T
}
