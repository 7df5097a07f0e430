// Stand-in for the platform's editor utilities.
package com.intellij.openapi.editor.ex.util

object EditorUtil {
  /** The stand-in has no open editors whose settings could be re-read. */
  @JvmStatic fun reinitSettings() = Unit
}
