package dev.j_a.ide.lsp.api.features.definition

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.createRequestKey
import dev.ide.lsp.impl.loadWithPsiCache
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** A range of a document. */
data class DocumentUriRange(val documentUri: DocumentUri, val range: Range)

/** Finds the definitions of a symbol through a server's `textDocument/definition`. */
class LanguageServerDefinitionService {
    /**
     * The definitions of the symbol at [position], whose element spans [range]; with [cached], the answer is kept
     * until a document changes. Null where the server has no definitions.
     */
    suspend fun loadDefinitionRanges(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        range: Range,
        cached: Boolean,
    ): List<DocumentUriRange>? {
        if (!configuration.isSupported(documentUri.findFile(), ServerFeatures.TextDocument.definition, ClientFeatures.TextDocument.definition)) return null
        val load: suspend () -> List<DocumentUriRange>? = {
            val definitions = configuration.sendRequestAsync { it.textDocumentService.definition(DefinitionParams(documentUri.asIdentifier(), position)) }
            definitions?.let { either ->
                if (either.isLeft) either.left.map { DocumentUriRange(DocumentUri.of(it.uri), it.range) }
                else either.right.map { DocumentUriRange(DocumentUri.of(it.targetUri), it.targetSelectionRange ?: it.targetRange) }
            }
        }
        return if (cached) loadWithPsiCache(project, configuration, createRequestKey("definition", documentUri, position, range), load) else load()
    }

    companion object {
        private val instance = LanguageServerDefinitionService()

        fun getInstance(): LanguageServerDefinitionService = instance
    }
}
