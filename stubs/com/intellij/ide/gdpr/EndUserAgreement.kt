// Stand-in for the platform's end-user agreement types.
package com.intellij.ide.gdpr

object EndUserAgreement {
  data class Document(val name: String, val text: String)
}
