/*
 * Requests inlay hints for a whole document from each given language server configuration and
 * passes the ones the collector accepts to it, which writes them into the sink. For each
 * configuration it converts the full text range with that configuration's position encoding, wraps
 * the call in SendInlayHintRequest and runs it through LanguageServerRequests.execute. Scope
 * cancellation is checked before any work and again before each hint is turned into an inlay.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.ide.lsp.impl.LanguageServerRequests
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams

internal class InlayHintsCollectJob(
    val document: Document,
    val configurations: Collection<LanguageServerConfiguration<*>>,
    val file: VirtualFile,
    val collector: LanguageServerInlayHintsCollector,
    val project: Project,
    val sink: InlayTreeSink
) {
    suspend fun collect(scope: CoroutineScope) {
        scope.ensureActive()
        // The range spans the entire text, so a 120-character document gives 0 to 120. Each
        // configuration converts it with its own position encoding.
        val range = TextRange(0, document.textLength)

        for (configuration in configurations) {
            val uri = DocumentUri.of(file)

            val params = InlayHintParams(
                uri.asIdentifier(),
                configuration.positionEncoding.textRangeToRange(document, range)
            )
            val request = LanguageServerRequests.create<List<InlayHint>?>(
                collector.serverName, uri, range, collector.kind
            )
            val sendRequest = SendInlayHintRequest(configuration, params)

            // A null result skips this server's hints, and the loop moves on to the next
            // configuration.
            val hints = LanguageServerRequests.execute(project, configuration, request, sendRequest::sendRequest)
            // only hints of the collector's kind are turned into inlays
            hints?.forEach { hint ->
                scope.ensureActive()
                if (hint.kind == collector.kind) {
                    collector.createInlay(project, sink, document, configuration, hint)
                }
            }
        }
    }
}
