/*
 * Tests requests from a server to the client, and document sync, against scripted servers. After
 * initialized, the client script sends an applyEdit, a message request and two progress creations.
 * Keys starting with "after:response:" send follow-ups once the client has answered that id, and
 * "after:textDocument/hover" sends partial results. The sync script asks for open and close,
 * incremental changes, willSave and save with text, and registers a watcher for *.watch files. A
 * dialog answer is queued before the project starts, because the script's message request arrives
 * right after initialization.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonArray
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.PartialResultProgress
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.nio.file.Path

/** What a server asks of the client, and the documents kept in step with the server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientAndSyncTest {
    /**
     * Builds a JSON-RPC request from server to client; a test waits for the client's reply by this
     * id through answer.
     */
    private fun request(id: String, method: String, params: String) = """{"jsonrpc":"2.0","id":"$id","method":"$method","params":$params}"""
    /**
     * Builds a $/progress notification; the ${'$'} keeps the dollar out of string templating.
     */
    private fun progress(token: String, value: String) = """{"jsonrpc":"2.0","method":"${'$'}/progress","params":{"token":"$token","value":$value}}"""
    /**
     * The edit inserts "X" at 0:0 of a.cli with a null version. It also creates new.txt and
     * renames old.txt into sub, a folder not among the project's files.
     */
    private val client = ScriptedDescriptor("client", "cli", """{"initialize":{"capabilities":{"hoverProvider":true}}, "textDocument/hover":null,
        "after:initialized":[
          ${request("edit", "workspace/applyEdit", """{"edit":{"documentChanges":[
            {"textDocument":{"uri":"${'$'}{ROOT}a.cli","version":null},"edits":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":0}},"newText":"X"}]},
            {"kind":"create","uri":"${'$'}{ROOT}new.txt"},{"kind":"rename","oldUri":"${'$'}{ROOT}old.txt","newUri":"${'$'}{ROOT}sub/moved.txt"}]}}""")},
          ${request("ask1", "window/showMessageRequest", """{"type":3,"message":"Go?","actions":[{"title":"Yes"},{"title":"No"}]}""")},
          ${request("p1", "window/workDoneProgress/create", """{"token":"t"}""")},
          ${request("p2", "window/workDoneProgress/create", """{"token":"c"}""")}],
        "after:response:ask1":[${request("ask2", "window/showMessageRequest", """{"type":3,"message":"Again?","actions":[{"title":"Yes"}]}""")}],
        "after:response:p1":[${progress("t", """{"kind":"begin","title":"Indexing","percentage":0}""")},
          ${progress("t", """{"kind":"report","message":"half","percentage":50}""")}, ${progress("t", """{"kind":"end","message":"done"}""")}],
        "after:response:p2":[${progress("c", """{"kind":"begin","title":"Cancellable","cancellable":true}""")}],
        "after:textDocument/hover":[${progress("pr", "[1,2]")}, ${progress("pr", "[]")}]}""")
    private val sync = ScriptedDescriptor("sync", "syn", """{"initialize":{"capabilities":{"textDocumentSync":{"openClose":true,"change":2,"willSave":true,"save":{"includeText":true}}}},
        "after:initialized":[${request("reg", "client/registerCapability", """{"registrations":[{"id":"w","method":"workspace/didChangeWatchedFiles","registerOptions":{"watchers":[{"globPattern":"**/*.watch"}]}}]}""")}]}""")
    private val test: TestProject

    init {
        // Index 1 picks "No" from the actions [Yes, No]. The second dialog has no queued answer,
        // and its result is expected to be null.
        Messages.answers.add(1)
        test = TestProject(mapOf("a.cli" to "abc\n", "old.txt" to "old", "a.syn" to "abc\n", "a.ts" to "const a = 1;\n"), client, sync)
    }

    @AfterAll
    fun close() = test.close()

    private fun exists(name: String) = Files.exists(Path.of(test.project.basePath, name))

    @Test
    fun `a workspace edit changes the text, creates and renames files`() {
        val editor = test.open("a.cli")
        // applied true means the client carried out the whole edit.
        assertEquals("""{"applied":true}""", client.answer("edit").get("result").toString())
        assertEquals("Xabc\n", editor.document.getText())
        // The create and the rename happen on disk, including the sub folder the rename needs.
        assertTrue(exists("new.txt") && exists("sub/moved.txt") && !exists("old.txt"))
    }

    @Test
    fun `a message request is answered with the chosen action, a cancelled one with null`() {
        test.open("a.cli")
        assertEquals("No", client.answer("ask1").getAsJsonObject("result").get("title").asString)
        assertTrue(client.answer("ask2").get("result").isJsonNull)
        assertEquals(listOf("Go?", "Again?"), Messages.shown.filter { it.kind == "dialog" }.map { it.message })
    }

    @Test
    fun `progress shows begin, report and end, and a cancel reaches the server`() {
        test.open("a.cli")
        // Waits for the client's reply to the second create, after which the script sends the
        // cancellable begin.
        client.answer("p2")
        // Polls up to 100 times at 50 ms until the cancellable progress is shown and Indexing has
        // stopped running.
        repeat(100) { if (ProgressManager.shown.count { it.title == "Cancellable" || it.title == "Indexing" && !it.isRunning } < 2) Thread.sleep(50) }
        val indexing = ProgressManager.shown.single { it.title == "Indexing" }
        // end sets the text to its message and the fraction to 1.0, although end carries no
        // percentage and the last report said 50.
        assertEquals("done" to 1.0, indexing.text to indexing.fraction)
        // Cancelling token "c" on the client must both cancel the shown progress and send
        // window/workDoneProgress/cancel to the server.
        test.connection("client").client.cancelProgress(Either.forLeft("c"))
        assertTrue(ProgressManager.shown.single { it.title == "Cancellable" }.isCanceled)
        repeat(100) { if (client.received("window/workDoneProgress/cancel").isEmpty()) Thread.sleep(50) }
        assertEquals("c", client.received("window/workDoneProgress/cancel").single().getAsJsonObject("params").get("token").asString)
    }

    @Test
    fun `a partial result reaches its progress, and an empty result completes it`() = runBlocking {
        val editor = test.open("a.cli")
        val connection = test.connection("client")
        val channel = Channel<JsonArray>(Channel.UNLIMITED)
        // The progress for token "pr" is registered before the hover, so the $/progress
        // notifications sent after it find it. The mapping passes each JSON array through
        // unchanged.
        connection.partialResultProgresses[Either.forLeft("pr")] = PartialResultProgress(connection.scope, channel) { it }
        test.configuration("client").sendRequestAsync { it.textDocumentService.hover(HoverParams(DocumentUri.of(editor.virtualFile!!).asIdentifier(), Position(0, 0))) }
        // Reading ends only when the channel closes, which the empty result is expected to cause;
        // it is not itself added. The timeout bounds the wait.
        val results = withTimeout(10_000) { buildList { for (r in channel) add(r) } }
        assertEquals(listOf("[1,2]"), results.map { it.toString() })
    }

    @Test
    fun `after an edit the server answers on the new text`() = runBlocking {
        val editor = test.open("a.ts")
        // Appends a second line. Position 1:7 is inside "bee", so the expected hover only comes
        // back if the change reached the server.
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(editor.document.textLength, "const bee = a;\n") })
        val hover = test.configuration("typescript").sendRequestAsync {
            it.textDocumentService.hover(HoverParams(DocumentUri.of(editor.virtualFile!!).asIdentifier(), Position(1, 7)))
        }
        assertTrue(hover!!.contents.right.value.contains("const bee: 1"), hover.toString())
    }

    @Test
    fun `changes, save and close reach the server in order, and only watched files are reported`() {
        val editor = test.open("a.syn")
        // Waits for the reply to the watcher registration, so the files below are created after it
        // is in place.
        sync.answer("reg")
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(0, "z") })
        FileDocumentManager.getInstance().saveDocument(editor.document)
        FileEditorManager.getInstance(test.project).closeFile(editor.virtualFile!!)
        val dir = editor.virtualFile!!.parent!!
        dir.createChildData(this, "other.txt")
        dir.createChildData(this, "seen.watch")
        // Polls up to 100 times at 50 ms until both didClose and a watched files notification have
        // arrived.
        repeat(100) { if (sync.received("textDocument/didClose").isEmpty() || sync.received("workspace/didChangeWatchedFiles").isEmpty()) Thread.sleep(50) }
        // Keeping only textDocument methods lets the order check ignore workspace and lifecycle
        // messages.
        val methods = sync.received().mapNotNull { it.get("method")?.asString }.filter { it.startsWith("textDocument/") }
        assertEquals(listOf("textDocument/didOpen", "textDocument/didChange", "textDocument/willSave", "textDocument/didSave", "textDocument/didClose"), methods)
        // The save carries the full text because the sync options ask for includeText.
        assertEquals("zabc\n", sync.received("textDocument/didSave").single().getAsJsonObject("params").get("text").asString)
        val changes = sync.received("workspace/didChangeWatchedFiles").flatMap { it.getAsJsonObject("params").getAsJsonArray("changes") }
        assertEquals(listOf("seen.watch"), changes.map { it.asJsonObject.get("uri").asString.substringAfterLast('/') })
        assertFalse(editor.virtualFile!! in FileEditorManager.getInstance(test.project).openFiles)
    }
}
