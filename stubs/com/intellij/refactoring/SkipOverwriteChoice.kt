// Stand-in for the platform's overwrite question: a Swing dialog, whose answer a test or scripted run may preset.
package com.intellij.refactoring

import com.intellij.psi.PsiDirectory
import javax.swing.JOptionPane
import org.jetbrains.annotations.TestOnly

/**
 * The texts are fixed English words here; the platform takes them from its localized refactoring
 * message bundle.
 */
enum class SkipOverwriteChoice(val text: String) {
  OVERWRITE("Overwrite"), SKIP("Skip"), OVERWRITE_ALL("Overwrite for All"), SKIP_ALL("Skip for All");

  companion object {
    @Volatile private var presetAnswer: SkipOverwriteChoice? = null

    @TestOnly @JvmStatic fun setTestAnswer(answer: SkipOverwriteChoice?) {
      presetAnswer = answer
    }

    @JvmStatic fun askUser(targetDirectory: PsiDirectory, fileName: String, title: String, includeAllCases: Boolean): SkipOverwriteChoice {
      presetAnswer?.let { return it }
      val choices = if (includeAllCases) entries else listOf(OVERWRITE, SKIP)
      val message = "File '$fileName' already exists in directory '${targetDirectory.virtualFile.path}'"
      val index = JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                               choices.map { it.text }.toTypedArray(), SKIP.text)
      return choices.getOrNull(index) ?: SKIP
    }
  }
}
