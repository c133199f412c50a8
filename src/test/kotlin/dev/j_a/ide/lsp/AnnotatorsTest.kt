/*
 * Tests the document link and semantic token annotators against scripted servers in one shared
 * TestProject, closed after all tests. The tokens script answers both full and delta requests from
 * fixed JSON. Because of this, the second annotation of a.tok in the same run goes through the
 * delta path and shows different tokens from the first. The link tests work on the two css files
 * through the configuration the project finds as "css".
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.command.WriteCommandAction
import dev.app.ide.lsp.features.semanticToken.SemanticTokensAnnotator
import dev.app.ide.lsp.features.semanticToken.SemanticTokensFullLoader
import dev.app.ide.lsp.features.semanticToken.SemanticTokensInput
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotator
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotatorCollector
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotatorInput
import com.intellij.lang.annotation.AnnotationHolder
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Document links and semantic tokens, through their annotators. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnnotatorsTest {
    private val tokens = ScriptedDescriptor("tokens", "tok", """{"initialize":{"capabilities":{"semanticTokensProvider":{
        "legend":{"tokenTypes":["variable","function"],"tokenModifiers":["declaration","readonly"]},"full":{"delta":true}}}},
        "textDocument/semanticTokens/full":{"resultId":"1","data":[0,0,1,0,1, 1,2,3,1,3]},
        "textDocument/semanticTokens/full/delta":{"resultId":"2","edits":[{"start":5,"deleteCount":5,"data":[1,2,2,0,0]}]}}""")
    /**
     * a.css imports b.css, b.css holds no link, and a.tok is the file the tokens script serves.
     */
    private val test = TestProject(
        mapOf("a.css" to "@import \"b.css\";\n", "b.css" to "p { color: red; }\n", "a.tok" to "a\n  bcd\n"),
        tokens,
    )

    @AfterAll
    fun close() = test.close()

    @Test
    fun `links of a server are shown with their targets, a server without links is left out`() {
        val editor = test.open("a.css")
        val annotations = DocumentLinkAnnotator().runFor(test.psiFile(editor), editor)
        // Each annotation is shown as its text and tooltip: the quoted import target and its URL
        // under the project's base directory.
        assertEquals(listOf("\"b.css\" ${test.project.baseDir!!.url}b.css"), annotations.map { "${it.range.subSequence(editor.document.charsSequence)} ${it.tooltip}" })

        val other = test.open("b.css")
        val input = DocumentLinkAnnotatorInput(test.project, listOf(test.configuration("css").id), DocumentUri.of(other.virtualFile!!).asVersionedIdentifier(other.document))
        // Collecting straight from the server for b.css gives an empty link map.
        assertEquals(emptyMap<Any, Any>(), runBlocking { DocumentLinkAnnotatorCollector(input, input.documentIdentifier).collect() }.links)
    }

    @Test
    fun `links of an outdated document version are not applied`() {
        val editor = test.open("a.css")
        val annotator = DocumentLinkAnnotator()
        val data = annotator.doAnnotate(annotator.collectInformation(test.psiFile(editor), editor, false)!!)
        // Typing after doAnnotate raises the document version, so apply finds the collected links
        // outdated and adds no annotation.
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(0, " ") })
        val holder = AnnotationHolder()
        annotator.apply(test.psiFile(editor), data, holder)
        assertEquals(emptyList<Any>(), holder.annotations)
    }

    @Test
    fun `relative token data is decoded across lines, and a delta edits the previous tokens`() {
        val editor = test.open("a.tok")
        fun annotate() = SemanticTokensAnnotator().runFor(test.psiFile(editor), editor)
            .map { "${it.range.subSequence(editor.document.charsSequence)} ${it.textAttributes}" }
        assertEquals(listOf("a variable.declaration", "bcd function.declaration.readonly"), annotate())
        // The second run sends a delta request, and the edited tokens turn "bcd" into "bc
        // variable".
        assertEquals(listOf("a variable.declaration", "bc variable"), annotate())
        assertEquals("1", tokens.received("textDocument/semanticTokens/full/delta").single().getAsJsonObject("params").get("previousResultId").asString)

        // An identifier one version behind the document makes the full loader return null instead
        // of tokens.
        val outdated = SemanticTokensInput(VersionedTextDocumentIdentifier(editor.virtualFile!!.url, DocumentUri.lspVersionOf(editor.document) - 1))
        assertNull(runBlocking { SemanticTokensFullLoader(outdated, test.project, editor.virtualFile!!, test.psiFile(editor))() })
    }
}
