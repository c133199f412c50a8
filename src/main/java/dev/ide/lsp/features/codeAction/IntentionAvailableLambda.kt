/*
 * Packages an availability check for a placeholder intention as a suspending function that takes a
 * coroutine scope and returns a Boolean.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope

internal class IntentionAvailableLambda(
  private val intention: LanguageServerPlaceholderIntention,
  private val project: Project,
  private val file: PsiFile,
  private val editor: Editor,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    // isAvailable takes the editor before the file, unlike the constructor's order.
    return intention.isAvailable(project, editor, file)
  }
}
