/*
 * Checks the core plumbing against the TypeScript server: raw requests through a configuration,
 * feature support with dynamic registration, shutdown on project close, the order in which
 * workspace edits apply, and position encodings. The project and the editor for a.ts are created
 * once, shared by every test and closed after all of them. The shutdown test builds its own
 * project with a scripted server, so closing that project leaves the shared one running.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.runBlocking
import com.intellij.openapi.command.WriteCommandAction
import dev.ide.lsp.impl.WorkspaceEditApplier
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CoreTest {
    private val test = TestProject(mapOf("a.ts" to "const answer = 42;\nanswer;\n", "b.ts" to "let x = 1;\ny;\n"))
    private val editor = test.open("a.ts")

    @AfterAll
    fun close() = test.close()

    @Test
    fun `a server started for a file answers a request sent through sendRequestAsync`() = runBlocking {
        val configuration = test.configuration("typescript")
        // Position(1, 2) is zero-based, so it lands inside answer on the second line, and the
        // hover text must name it.
        val hover = configuration.sendRequestAsync {
            it.textDocumentService.hover(HoverParams(dev.j_a.ide.lsp.api.uri.DocumentUri.of(editor.virtualFile!!).asIdentifier(), Position(1, 2)))
        }
        assertTrue(hover!!.contents.right.value.contains("answer"), hover.toString())
    }

    @Test
    fun `isSupported asks the file, the server, the client and the dynamic registrations`() = runBlocking {
        val configuration = test.configuration("typescript")
        val file = editor.virtualFile
        // A feature passes only if the file, the server's capabilities and the client feature all
        // agree. Hover passes. documentLink fails because the server doesn't declare it. A client
        // feature whose check returns false fails even though the server has hover.
        assertTrue(configuration.isSupported(file, ServerFeatures.TextDocument.hover, ClientFeatures.TextDocument.hover))
        assertFalse(configuration.isSupported(file, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink))
        assertFalse(configuration.isSupported(file, ServerFeatures.TextDocument.hover, ClientFeature("undeclared") { false }))

        val client = test.connection("typescript").client
        val options = JsonObject().apply { add("documentSelector", com.google.gson.JsonParser.parseString("""[{"language":"typescript"}]""")) }
        // Registering documentLink for typescript documents at runtime makes it supported.
        // Unregistering by the same id, links, takes that support away again.
        client.registerCapabilities(RegistrationParams(listOf(Registration("links", "textDocument/documentLink", options))))
        assertTrue(configuration.isSupported(file, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink))
        client.unregisterCapabilities(UnregistrationParams(listOf(Unregistration("links", "textDocument/documentLink"))))
        assertFalse(configuration.isSupported(file, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink))
    }

    @Test
    fun `closing the project shuts each server down and ends its process`() {
        // A separate project, so closing it here leaves the shared test project running.
        val scripted = ScriptedDescriptor("closing", "cls", """{"initialize":{"capabilities":{}}}""")
        val closing = TestProject(mapOf("a.cls" to "abc"), scripted)
        closing.open("a.cls")
        val process = closing.connection("closing").process!!
        closing.close()
        assertFalse(process.isAlive)
        // ScriptedServer logs each message before it answers, replies to shutdown with null and
        // returns on exit, so the last two logged methods must be shutdown and then exit.
        assertEquals(listOf("shutdown", "exit"), scripted.received().mapNotNull { it.get("method")?.asString }.takeLast(2))
    }

    @Test
    fun `a workspace edit applies a document's edits from its end, and edits at one offset in their order`() {
        val editor = test.open("b.ts")
        val uri = editor.virtualFile!!.url
        fun insert(line: Int, text: String) = TextEdit(Range(Position(line, 0), Position(line, 0)), text)
        val edit = WorkspaceEdit(mapOf(uri to listOf(insert(0, "A"), insert(1, "C"), insert(0, "B"), TextEdit(Range(Position(0, 4), Position(0, 5)), "zz"))))
        WriteCommandAction.runWriteCommandAction(test.project, "edit", null, Runnable { WorkspaceEditApplier.applyEdit(PositionEncoding.UTF16, edit) })
        assertEquals("ABlet zz = 1;\nCy;\n", editor.document.getText())
    }

    @Test
    fun `positions count a line's characters in each encoding`() {
        // The second line holds a, one 3-byte UTF-8 character, one 4-byte UTF-8 character stored
        // as a UTF-16 surrogate pair, then b. So b sits at document offset 6 and at column 1+3+4=8
        // in UTF-8, 1+1+2=4 in UTF-16, and 1+1+1=3 in UTF-32.
        val document = Document("x\na\u20ac\uD83D\uDE00b\n")
        val offsetOfB = 6
        val expected = mapOf(PositionEncoding.UTF8 to 8, PositionEncoding.UTF16 to 4, PositionEncoding.UTF32 to 3)
        for ((encoding, column) in expected) {
            assertEquals(Position(1, column), encoding.offsetToPosition(document, offsetOfB), encoding.id)
            // Each encoding must map the column back to the same offset 6.
            assertEquals(offsetOfB, encoding.positionToOffset(document, Position(1, column)), encoding.id)
        }
        // With no encoding given, UTF-16 is used, which is the protocol's default.
        assertEquals(PositionEncoding.UTF16, PositionEncoding.of(null))
    }
}
