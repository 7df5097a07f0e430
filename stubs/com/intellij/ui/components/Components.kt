// Stand-in for the platform's Swing component subclasses.
package com.intellij.ui.components

import java.awt.Component
import java.util.Vector
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTabbedPane

class JBTabbedPane : JTabbedPane()

class JBList<E>(items: Collection<E>) : JList<E>(Vector(items))

class JBScrollPane(view: Component) : JScrollPane(view)
