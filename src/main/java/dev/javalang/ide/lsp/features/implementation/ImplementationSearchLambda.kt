/*
 * Searches for implementations by asking each configured language server in turn and feeding the
 * returned locations to an IntelliJ processor. For every configuration it converts the element's
 * offset to a position, sends the request, and hands the reply to
 * `LanguageServerImplementationsSearch`. Document and PSI access happens inside read actions. The
 * suspending requests run outside them. The result follows the processor convention: true means
 * the search may continue, and false means a processor stopped it.
 */
package dev.javalang.ide.lsp.features.implementation

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.Processor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either

@Suppress("LongParameterList")
internal suspend fun CoroutineScope.implementationSearch(
    configurations: Collection<LanguageServerConfiguration<*>>,
    project: Project,
    file: PsiFile,
    parameters: DefinitionsScopedSearch.SearchParameters,
    uri: DocumentUri,
    search: LanguageServerImplementationsSearch,
    processor: Processor<in PsiElement>,
): Boolean {
    // Cancellation is checked before the first read action, and again before each server, so a
    // cancelled search sends no further requests.
    ensureActive()
    // Without a document no position can be computed, so the search reports nothing found and
    // still returns true to let other searches continue.
    val document = readAction { findDocument(project, file) } ?: return true

    for (configuration in configurations) {
        ensureActive()

        // The position is recomputed for each server because each configuration may use its own
        // position encoding for the same text offset.
        val position = readAction { toPosition(configuration, document, parameters) }
        // A null reply from this server skips to the next configuration rather than ending the
        // search.
        val either = configuration.sendRequestAsync { server ->
            server.implementationRequest(uri, position)
        } ?: continue

        // The processor usually reads PSI, so locations are processed inside a read action.
        val shouldStop = readAction { processResults(search, configuration, parameters, either, processor) }
        if (shouldStop) {
            return false
        }
    }

    return true
}

private fun findDocument(project: Project, file: PsiFile): Document? =
    PsiDocumentManager.getInstance(project).getDocument(file)

private fun toPosition(
    configuration: LanguageServerConfiguration<*>,
    document: Document,
    parameters: DefinitionsScopedSearch.SearchParameters,
): Position =
    configuration.positionEncoding.offsetToPosition(document, parameters.element.textOffset)

// Returns true if the search should stop (processing of the locations was cancelled), false otherwise.
private fun processResults(
    search: LanguageServerImplementationsSearch,
    configuration: LanguageServerConfiguration<*>,
    parameters: DefinitionsScopedSearch.SearchParameters,
    either: Either<List<Location>, List<LocationLink>>,
    processor: Processor<in PsiElement>,
): Boolean {
    val accepted = search.processLocations(
        configuration,
        parameters.scope,
        either,
        processor,
    )
    // A false result from `processLocations` means the processor rejected an element, which
    // becomes true here to stop the loop.
    return !accepted
}
