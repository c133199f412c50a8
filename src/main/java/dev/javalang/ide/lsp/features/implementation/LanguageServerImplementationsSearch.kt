/*
 * Answers the IDE's definitions-scoped search with implementations reported by language servers.
 * execute finds the servers of the element's file that support textDocument/implementation on both
 * sides and returns true at once when there are none. Otherwise it blocks cancellably in
 * implementationSearch, passing the configurations, the file's URI, the query, itself and the
 * processor. processLocations turns one server's answer into fake PSI elements inside the search
 * scope and feeds them to the processor.
 */
package dev.javalang.ide.lsp.features.implementation

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Finds the implementations of the element through the servers of its file (`textDocument/implementation`).
 */
class LanguageServerImplementationsSearch : QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters> {
    override fun execute(queryParameters: DefinitionsScopedSearch.SearchParameters, consumer: Processor<in PsiElement>): Boolean {
        val file = queryParameters.element.containingFile
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { isSupported(file.virtualFile, ServerFeatures.TextDocument.implementation, ClientFeatures.TextDocument.implementation) }
        // Returning true lets the query go on with other executors; false would stop the whole
        // search.
        if (configurations.isEmpty()) return true
        val uri = DocumentUri.of(file.virtualFile)
        return runBlockingCancellable { implementationSearch(configurations, file.project, file, queryParameters, uri, this@LanguageServerImplementationsSearch, consumer) }
    }

    /** Hands each location in [scope] to the processor; returns false when the processor stops the search. */
    fun processLocations(
        configuration: LanguageServerConfiguration<*>,
        scope: SearchScope,
        locations: Either<List<Location>, List<LocationLink>>,
        processor: Processor<in PsiElement>,
    ): Boolean {
        // Plain locations use their range. Links prefer targetSelectionRange, the part to
        // highlight such as a name, and fall back to targetRange when it is null.
        val targets = if (locations.isLeft) locations.left.map { it.uri to it.range }
        else locations.right.map { it.targetUri to (it.targetSelectionRange ?: it.targetRange) }
        for ((uri, range) in targets) {
            // A URI with no file, or a file outside the search scope, is skipped rather than
            // treated as an error.
            val file = DocumentUri.of(uri).findFile()?.takeIf { scope.contains(it) } ?: continue
            val psiFile = PsiManager.getInstance(configuration.project).findFile(file) ?: continue
            // The range is converted with this server's position encoding against the target
            // file's document, not the file searched from.
            val textRange = configuration.positionEncoding.rangeToTextRange(psiFile.fileDocument, range)
            // The element holds the file, the range and the text in it: range 4..7 over "fun
            // foo()" gives "foo".
            if (!processor.process(LanguageServerFakePsiElement(psiFile, textRange, textRange.subSequence(psiFile.fileDocument.charsSequence).toString(), null))) {
                return false
            }
        }
        return true
    }
}
