/*
 * Checks hover-based documentation. The provider makes targets at the caret, and each target asks
 * its server for a hover only when computed. TypeScript answers markdown, one scripted server
 * answers plain text that must be escaped, and another answers null. The second test removes the
 * file or the server after the targets exist, so computing them later must give null.
 */
package dev.j_a.ide.lsp

import com.intellij.platform.backend.documentation.DocumentationResult
import dev.j_a.ide.lsp.features.documentation.LanguageServerDocumentationTargetProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DocumentationTest {
    private val plain = ScriptedDescriptor("plain-hover", "phv", """{"initialize":{"capabilities":{"hoverProvider":true}},
        "textDocument/hover":{"contents":{"kind":"plaintext","value":"a < b"}}}""")
    private val none = ScriptedDescriptor("no-hover", "nhv", """{"initialize":{"capabilities":{"hoverProvider":true}},"textDocument/hover":null}""")
    private val test = TestProject(
        mapOf("a.ts" to "/** The answer. */\nconst answer = 42;\nanswer;\n", "b.phv" to "word", "c.nhv" to "word", "gone.ts" to "const gone = 1;"),
        plain, none,
    )

    @AfterAll
    fun close() = test.close()

    /**
     * Opens path with the caret at marker, computes every documentation target there and returns
     * the HTML of each, or null for a target with no documentation.
     */
    private fun documentation(path: String, marker: String): List<String?> {
        val editor = test.open(path, marker)
        val targets = LanguageServerDocumentationTargetProvider().documentationTargets(test.psiFile(editor), editor.caretModel.offset)
        return targets.map { (runBlocking { it.computeDocumentation() } as DocumentationResult.Documentation?)?.html }
    }

    @Test
    fun `markdown hovers become HTML, plain text is escaped, no hover gives no documentation`() {
        val markdown = documentation("a.ts", "answer;").single()!!
        // The markdown code block becomes a code element tagged with the typescript language, and
        // the JSDoc text becomes a paragraph.
        assertTrue(markdown.contains("<code class=\"language-typescript\">const answer: 42") && markdown.contains("<p>The answer.</p>"), markdown)
        assertEquals(listOf("<pre>a &lt; b</pre>"), documentation("b.phv", "word"))
        // A null hover still yields one target, but its documentation is null.
        assertEquals(listOf(null), documentation("c.nhv", "word"))
    }

    @Test
    fun `a deleted file or a server that is gone gives no documentation`() {
        val editor = test.open("gone.ts", "gone")
        val targets = LanguageServerDocumentationTargetProvider().documentationTargets(test.psiFile(editor), editor.caretModel.offset)
        // The file is deleted from disk only after its targets were made, so the later computation
        // finds no file.
        Files.delete(Path.of(test.project.basePath, "gone.ts"))
        assertNull(runBlocking { targets.single().computeDocumentation() })

        val other = test.open("b.phv", "word")
        val target = LanguageServerDocumentationTargetProvider().documentationTargets(test.psiFile(other), 0).single()
        // The target was created while the server ran. Once the process has exited, its hover
        // request has no server to answer it.
        test.connection("plain-hover").process!!.destroy()
        test.connection("plain-hover").process!!.waitFor()
        assertNull(runBlocking { target.computeDocumentation() })
    }
}
