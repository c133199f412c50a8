/*
 * Highlights usages through the servers' documentHighlight requests. computeUsages finds the
 * configurations that support document highlights for the file and blocks cancellably while a
 * HighlightUsagesTask runs. highlightUsages then queries each configuration in turn at the given
 * offset and sorts the returned ranges into the base class's write and read usage lists.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.DocumentHighlightKind

/**
 * Highlights the usages of the symbol at the caret as the servers' document highlights: write highlights as
 * writes, read and text highlights as reads.
 */
class LanguageServerHighlightUsagesHandler(editor: Editor, file: PsiFile) :
    HighlightUsagesHandlerBase<VirtualFile>(editor, file) {

    /**
     * The file itself is the only target, so computeUsages receives a one-element list.
     */
    override fun getTargets(): List<VirtualFile> = listOf(file.virtualFile)

    override fun computeUsages(targets: List<VirtualFile>) {
        val project = file.project
        // Any other number of targets yields no highlights.
        val virtualFile = targets.singleOrNull() ?: return
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(virtualFile, ServerFeatures.TextDocument.documentHighlight, ClientFeatures.TextDocument.documentHighlight) }
        if (configurations.isEmpty()) return
        runBlockingCancellable { HighlightUsagesTask(this@LanguageServerHighlightUsagesHandler, project, virtualFile, configurations).execute(this) }
    }

    suspend fun highlightUsages(
        scope: CoroutineScope,
        project: Project,
        file: VirtualFile,
        hostDocument: Document,
        offset: Int,
        configurations: Collection<LanguageServerConfiguration<*>>,
    ) {
        val uri = DocumentUri.of(file)
        for (configuration in configurations) {
            // Checked before each server, so a cancelled scope stops before the next request
            // instead of after all of them.
            scope.ensureActive()
            for (highlight in DocumentHighlightRequest(configuration, hostDocument, offset, uri).startRequest()) {
                // Converts the LSP range with that server's own position encoding, since each
                // configuration carries its own.
                val range = configuration.positionEncoding.rangeToTextRange(hostDocument, highlight.range)
                // Read, Text and a null kind all go to reads.
                if (highlight.kind == DocumentHighlightKind.Write) writeUsages += range else readUsages += range
            }
        }
    }
}
