/*
 * Wraps the handler's language server range lookup as a suspending function of a coroutine scope.
 */
package dev.lsp.features.selectionRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerRangesLambda(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int
) : suspend (CoroutineScope) -> List<TextRange> {

    /**
     * The scope argument is ignored, and the handler supplies the whole result.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<TextRange> {
        return handler.getLanguageServerRanges(editor, element, offset)
    }
}
