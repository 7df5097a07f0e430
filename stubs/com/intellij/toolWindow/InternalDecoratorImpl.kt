// Stand-in for the platform's tool window decorator, the component around a tool window's content.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JPanel

class InternalDecoratorImpl(val toolWindowId: String) : JPanel(BorderLayout())
