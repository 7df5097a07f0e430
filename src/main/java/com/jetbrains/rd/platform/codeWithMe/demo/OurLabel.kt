package com.jetbrains.rd.platform.codeWithMe.demo

import javax.swing.JLabel
import javax.swing.border.EmptyBorder

/**
 * A header or name cell of the CJK table, padded so neighbouring cells do not touch.
 */
class OurLabel(text: String) : JLabel(text) {
  init {
    // Two pixels above and below, six on the left and right.
    border = EmptyBorder(2, 6, 2, 6)
  }
}
