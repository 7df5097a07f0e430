/*
 * Looks up message text by key in a resource bundle loaded on first use, then formats the
 * parameters into it with MessageFormat.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE: @NonNls String = "messages.PlatformSplitBundle"

object PlatformSplitBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /**
   * The params array fills placeholders {0}, {1} and so on in order; a key missing from the bundle
   * throws MissingResourceException.
   */
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    MessageFormat(bundle.getString(key)).format(params)
}
