/*
 * Runs the language server range lookup inside runBlockingCancellable, so the suspending handler
 * call becomes a blocking call. That blocking call can still be cancelled through the caller's job
 * or progress indicator.
 */
package dev.lsp.features.selectionRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the language server's selection ranges; it takes no read action while the server answers.
 */
internal class ReadActionRangesLambda(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int
) : suspend (CoroutineScope) -> List<TextRange> {

    /**
     * The given scope is not used. Instead, findRanges blocks the current thread until the ranges
     * arrive.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<TextRange> {
        return findRanges(handler, editor, element, offset)
    }

    private fun findRanges(
        handler: LanguageServerExtendWordSelectionHandler,
        editor: Editor,
        element: PsiElement,
        offset: Int,
    ): List<TextRange> {
        // runBlockingCancellable opens a fresh coroutine scope and passes it to
        // LanguageServerRangesLambda, which ignores it.
        return runBlockingCancellable {
            LanguageServerRangesLambda(handler, editor, element, offset).invoke(this)
        }
    }
}
