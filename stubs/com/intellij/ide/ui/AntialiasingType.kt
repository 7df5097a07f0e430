// Stand-in for the platform's text antialiasing setting.
package com.intellij.ide.ui

enum class AntialiasingType { SUBPIXEL, GREYSCALE, OFF }
