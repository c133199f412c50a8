/*
 * Feeds language server selection ranges to the editor's extend selection action. canSelect only
 * checks that some server of the file supports selection ranges on both sides. select blocks
 * cancellably on ReadActionRangesLambda, passing it this handler, the editor, the element and the
 * caret offset. getLanguageServerRanges asks each supporting server in turn and stops at the first
 * one that answers with a range.
 */
package dev.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

/**
 * Extends the selection by the selection ranges of the first server that has some for the caret, innermost first.
 */
class LanguageServerExtendWordSelectionHandler : ExtendWordSelectionHandler {
    override fun canSelect(e: PsiElement): Boolean = e.containingFile.virtualFile.let { file ->
        LanguageServerManager.getInstance(e.project).findServerConfigurations { isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange) }
            .isNotEmpty()
    }

    override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange> =
        runBlockingCancellable { ReadActionRangesLambda(this@LanguageServerExtendWordSelectionHandler, editor, e, cursorOffset)(this) }

    suspend fun getLanguageServerRanges(editor: Editor, element: PsiElement, offset: Int): List<TextRange> {
        val file = element.containingFile.virtualFile
        val identifier = DocumentUri.of(file).asIdentifier()
        val configurations = LanguageServerManager.getInstance(element.project)
            .findServerConfigurations { isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange) }
        for (configuration in configurations) {
            // Only the first range of the answer is used. A null or empty answer moves on to the
            // next server.
            val selection = SelectionRangeRequestLambda(configuration, editor, offset, identifier)()?.firstOrNull() ?: continue
            // Following parent links goes from the innermost range outwards until a range has no
            // parent. For example, a name, its call and its statement come out in that order.
            return generateSequence(selection) { it.parent }
                .map { configuration.positionEncoding.rangeToTextRange(editor.document, it.range) }
                .toList()
        }
        // No server answered with a range, so this handler adds nothing to the selection.
        return emptyList()
    }
}
