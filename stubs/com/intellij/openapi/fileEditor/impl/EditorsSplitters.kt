// Stand-in for the platform's editor area of a project frame, which holds the open editors.
package com.intellij.openapi.fileEditor.impl

import java.awt.BorderLayout
import javax.swing.JPanel

class EditorsSplitters : JPanel(BorderLayout())
