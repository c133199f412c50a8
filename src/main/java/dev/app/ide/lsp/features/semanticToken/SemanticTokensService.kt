/*
 * Produces semantic-token highlighting by asking each server that supports semantic tokens for a
 * document's tokens and decoding them into ranges with type and modifier names.
 * SemanticTokensService keeps, per server and document, the last result id and full token data.
 * When it has a result id and the server supports deltas, it sends a delta request and applies the
 * returned edits to that data; otherwise it requests the full set. The tokens are decoded with the
 * legend from the server's initialize result, and the tokens of all servers are returned together.
 * SemanticTokensAnnotator takes a versioned document identifier in collectInformation, loads the
 * tokens through SemanticTokensFullLoader in doAnnotate and turns each token into a silent
 * annotation in apply.
 */
package dev.app.ide.lsp.features.semanticToken

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.ConcurrentHashMap

/** The version of a document whose semantic tokens are wanted. */
class SemanticTokensInput(val documentIdentifier: VersionedTextDocumentIdentifier)

/** A token decoded with its server's legend. */
data class SemanticToken(val range: TextRange, val type: String, val modifiers: List<String>)

/**
 * Tokens from all servers, in the order the servers were visited.
 */
class SemanticTokensResult(val tokens: List<SemanticToken>)

/**
 * Loads the semantic tokens of a document from its servers: as a delta of the previous result where the server
 * supports deltas, else in full; keeps each server's last result id and data.
 */
class SemanticTokensService(private val project: Project) {
    /**
     * data is always the complete token array after any edits, since the next delta's edits index
     * into it.
     */
    private class Previous(val resultId: String?, val data: List<Int>)

    /**
     * Keyed by server and document, so each server's deltas apply only to its own last data for
     * that file.
     */
    private val previous = ConcurrentHashMap<Pair<LanguageServerConfiguration<*>, DocumentUri>, Previous>()

    suspend fun loadSemanticTokens(file: VirtualFile, document: Document): SemanticTokensResult {
        val uri = DocumentUri.of(file)
        val tokens = ArrayList<SemanticToken>()
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(file, ServerFeatures.TextDocument.semanticTokens, ClientFeatures.TextDocument.semanticTokens) }
        for (configuration in configurations) {
            val key = configuration to uri
            val last = previous[key]
            val resultId = last?.resultId
            // Deltas are asked for only when an earlier result id exists and the server supports
            // deltas.
            val data = if (resultId != null && configuration.isSupported(file, ServerFeatures.TextDocument.semanticTokensDelta, null)) {
                val answer = configuration.sendRequestAsync { SemanticTokensDeltaRequest(uri.asIdentifier(), resultId)(it) }
                // Left is a full result and replaces the data. Right is a delta whose edits apply
                // to last.data, which is non-null here because resultId came from it.
                if (answer.isLeft) Previous(answer.left.resultId, answer.left.data)
                else Previous(answer.right.resultId, applyEdits(last.data, answer.right.edits))
            } else {
                // A null full response skips this server and leaves its cached entry unchanged.
                configuration.sendRequestAsync { SemanticTokensRequest(uri.asIdentifier())(it) }?.let { Previous(it.resultId, it.data) } ?: continue
            }
            // The data is cached before the legend check, so the next call can still ask for a
            // delta.
            previous[key] = data
            // Without a legend, type and modifier indexes cannot be named, so this server's tokens
            // are skipped.
            val legend = (LanguageServerManager.getInstance(project) as LanguageServerManager2).findConnection(configuration)
                ?.initializeResult?.capabilities?.semanticTokensProvider?.legend ?: continue
            tokens += decode(configuration, document, legend, data.data)
        }
        return SemanticTokensResult(tokens)
    }

    /**
     * Edits run from the highest start downwards, so earlier starts stay valid. Example: data
     * [a,b,c,d,e] with edits {start 3, delete 2} and {start 1, delete 1, data [x]} gives [a,b,c],
     * then [a,x,c].
     */
    private fun applyEdits(data: List<Int>, edits: List<SemanticTokensEdit>): List<Int> {
        val result = data.toMutableList()
        for (edit in edits.sortedByDescending { it.start }) {
            // Removing at the same index deleteCount times drops that many consecutive elements.
            repeat(edit.deleteCount) { result.removeAt(edit.start) }
            result.addAll(edit.start, edit.data.orEmpty())
        }
        return result
    }

    /** Decodes the relative token data: line and start are deltas of the previous token's. */
    private fun decode(configuration: LanguageServerConfiguration<*>, document: Document, legend: SemanticTokensLegend, data: List<Int>): List<SemanticToken> {
        // The server's position encoding converts its line and character values into document
        // offsets.
        val encoding = configuration.positionEncoding
        var line = 0
        var start = 0
        return data.chunked(5).filter { it.size == 5 }.map { (deltaLine, deltaStart, length, type, modifiers) ->
            start = if (deltaLine == 0) start + deltaStart else deltaStart
            // The line is always cumulative, whereas start resets to deltaStart on a new line.
            line += deltaLine
            val range = TextRange(encoding.positionToOffset(document, Position(line, start)), encoding.positionToOffset(document, Position(line, start + length)))
            // A type index outside the legend becomes "unknown". Modifier bit n selects the
            // legend's nth modifier.
            SemanticToken(range, legend.tokenTypes.getOrElse(type) { "unknown" }, legend.tokenModifiers.filterIndexed { bit, _ -> modifiers shr bit and 1 == 1 })
        }
    }

    companion object {
        /**
         * One instance per project, obtained from the project's services.
         */
        fun getInstance(project: Project): SemanticTokensService = project.getService(SemanticTokensService::class.java)
    }
}

/** Highlights each semantic token's range by its type and modifiers. */
class SemanticTokensAnnotator : ExternalAnnotator<Pair<SemanticTokensInput, PsiFile>, SemanticTokensResult>() {
    /**
     * The identifier carries the document's current version, which pairs the request with the text
     * being annotated.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean) =
        SemanticTokensInput(DocumentUri.of(file.virtualFile).asVersionedIdentifier(editor.document)) to file

    /**
     * doAnnotate runs off the event thread; runBlockingCancellable lets the load stop when
     * highlighting is cancelled.
     */
    override fun doAnnotate(collectedInfo: Pair<SemanticTokensInput, PsiFile>): SemanticTokensResult? = runBlockingCancellable {
        val (input, file) = collectedInfo
        SemanticTokensFullLoader(input, file.project, file.virtualFile, file)()
    }

    override fun apply(file: PsiFile, annotationResult: SemanticTokensResult, holder: AnnotationHolder) {
        for (token in annotationResult.tokens) {
            // The attribute key name is the type joined with the modifiers by dots, e.g.
            // "function.declaration". Silent annotations show no message.
            holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(token.range)
                .textAttributes((listOf(token.type) + token.modifiers).joinToString(".")).create()
        }
    }
}
