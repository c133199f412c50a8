/*
 * Reads the current caret offset and passes it on to the handler's highlightUsages, together with
 * the editor's document, the file, the project and the server configurations, so the highlighting
 * work runs in the caller's scope.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope

internal class HighlightUsagesTask(
    private val handler: LanguageServerHighlightUsagesHandler,
    private val project: Project,
    private val file: VirtualFile,
    private val configurations: Collection<LanguageServerConfiguration<*>>,
) {
    suspend fun execute(scope: CoroutineScope) {
        val hostDocument = handler.editor.document
        // The caret model is read inside a read action, while the document reference is taken
        // directly.
        val offset = readAction { handler.editor.caretModel.offset }
        handler.highlightUsages(scope, project, file, hostDocument, offset, configurations)
    }
}
