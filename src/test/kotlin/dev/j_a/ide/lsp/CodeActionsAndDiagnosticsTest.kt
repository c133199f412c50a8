/*
 * Exercises code actions and diagnostics against the TypeScript server and four scripted servers,
 * one per file extension. All of them run inside one TestProject that the class's tests share.
 * Each scripted server replays JSON from its script. The actions server offers one action that
 * needs resolving and one that carries a command. The failing server has no code action answer, so
 * its request errors. The pushing server sends a diagnostic after each open and each change. The
 * pulling server returns a full report, then an unchanged one. Tests then read back the editor
 * text, the annotator output or the server's message log.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import dev.ide.lsp.features.codeAction.IntentionAvailableLambda
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.ide.lsp.features.diagnostics.ExternalLanguageServerDiagnosticsAnnotator
import dev.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Code actions at the caret, and diagnostics with their quick fixes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodeActionsAndDiagnosticsTest {
    /**
     * Builds a workspace edit that inserts text at the very start of a.act, so edit("R") turns
     * "abc\n" into "Rabc\n". The escaped dollar keeps a literal ${ROOT} in the script, and
     * ScriptedServer swaps it for the root URI once initialize arrives.
     */
    private fun edit(text: String) = """{"changes":{"${'$'}{ROOT}a.act":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":0}},"newText":"$text"}]}}"""
    /**
     * For the resolve answer, ScriptedServer copies the request params (the Resolve action with
     * its data 1) and adds the edit member, so the resolved action keeps its title and gains the
     * edit. executeCommand is scripted as JSON null, which still counts as a result rather than an
     * error.
     */
    private val actions = ScriptedDescriptor("actions", "act", """{"initialize":{"capabilities":{"codeActionProvider":{"resolveProvider":true},"executeCommandProvider":{"commands":["run"]}}},
        "textDocument/codeAction":[{"title":"Resolve","data":1},{"title":"Command","command":{"title":"c","command":"run","arguments":[1]}}],
        "merge:codeAction/resolve":{"edit":${edit("R")}}, "workspace/executeCommand":null}""")
    /**
     * Declares code action support but scripts no textDocument/codeAction answer, so
     * ScriptedServer replies with error -32601.
     */
    private val failing = ScriptedDescriptor("failing", "fai", """{"initialize":{"capabilities":{"codeActionProvider":true}}}""")
    /**
     * One severity-1 (Error) diagnostic over characters 0 to 3 of the first line, which annotate
     * renders as "ERROR (0,3) message []".
     */
    private fun diagnostic(message: String) = """{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":3}},"severity":1,"message":"$message"}"""
    /**
     * Wrapped in an array because each after: entry is a list of messages for the server to send.
     */
    private fun push(message: String) = """[{"jsonrpc":"2.0","method":"textDocument/publishDiagnostics","params":{"uri":"${'$'}{ROOT}a.psh","diagnostics":[${diagnostic(message)}]}}]"""
    /**
     * Sync kind 1 means full sync. The server pushes "first" after the file opens and "second"
     * after every change, and each push replaces the last.
     */
    private val pushing = ScriptedDescriptor("pushing", "psh", """{"initialize":{"capabilities":{"textDocumentSync":1}},
        "after:textDocument/didOpen":${push("first")}, "after:textDocument/didChange":${push("second")}}""")
    /**
     * The first pull gets the full report with resultId 1. Every later pull gets the unchanged
     * report, because ScriptedServer clamps the turn to the array's last element.
     */
    private val pulling = ScriptedDescriptor("pulling", "pul", """{"initialize":{"capabilities":{"diagnosticProvider":{"interFileDependencies":false,"workspaceDiagnostics":false}}},
        "seq:textDocument/diagnostic":[{"kind":"full","resultId":"1","items":[${diagnostic("pulled")}]},{"kind":"unchanged","resultId":"1"}]}""")
    /**
     * fix.ts uses Thing without importing it, which the TypeScript server reports and can fix by
     * extending the existing import from './lib'.
     */
    private val test = TestProject(
        mapOf("fix.ts" to "import { x } from './lib';\nconst y = new Thing();\n", "lib.ts" to "export const x = 1;\nexport class Thing {}\n",
            "a.act" to "abc\n", "a.fai" to "abc\n", "a.psh" to "abc\n", "a.pul" to "abc\n"),
        actions, failing, pushing, pulling,
    )

    @AfterAll
    fun close() = test.close()

    /**
     * Runs the external annotator directly and flattens each annotation to one string, so a single
     * assertion covers severity, range, message and fixes.
     */
    private fun annotate(editor: Editor) = ExternalLanguageServerDiagnosticsAnnotator().runFor(test.psiFile(editor), editor)
        .map { "${it.severity} ${it.range} ${it.message} ${it.fixes}" }

    /**
     * Polls every 50 ms, up to 200 times (about ten seconds), until the configuration with this id
     * holds a diagnostic with this message. On timeout it returns quietly, and the caller's next
     * assertion fails instead.
     */
    private fun awaitPushed(editor: Editor, configurationId: String, message: String) {
        val service = LanguageServerDiagnosticService.getInstance(test.project)
        repeat(200) {
            if (runBlocking { service.diagnostics(editor.virtualFile!!) }.entries.any { it.key.value == configurationId && it.value.any { d -> d.message == message } }) return
            Thread.sleep(50)
        }
    }

    @Test
    fun `an action's edit is applied, one is resolved first, and a command reaches the server, and checking availability applies nothing`() {
        val fix = test.open("fix.ts", "Thing")
        awaitPushed(fix, "typescript", "Cannot find name 'Thing'.")
        // Either title is accepted for the fix that adds Thing to the existing import.
        val update = LanguageServerPlaceholderIntention.collect(test.project, fix, test.psiFile(fix)).first { it.getText().startsWith("Add import") || it.getText().startsWith("Update import") }
        update.invoke(test.project, fix, test.psiFile(fix))
        assertEquals("import { Thing, x } from './lib';", fix.document.getText().lines().first())

        val editor = test.open("a.act")
        val offered = LanguageServerPlaceholderIntention.collect(test.project, editor, test.psiFile(editor))
        assertEquals(listOf("Resolve", "Command"), offered.map { it.getText() })
        // Checking availability must leave the document alone, so the text is still "abc\n"
        // afterwards. Only invoke applies the resolved edit.
        assertEquals(true, runBlocking { IntentionAvailableLambda(offered[0], test.project, test.psiFile(editor), editor)(this) })
        assertEquals("abc\n", editor.document.getText())
        offered[0].invoke(test.project, editor, test.psiFile(editor))
        assertEquals("Rabc\n", editor.document.getText())
        // The command action sends workspace/executeCommand, and the server log shows exactly one
        // such request, naming the command run.
        offered[1].invoke(test.project, editor, test.psiFile(editor))
        assertEquals("run", actions.received("workspace/executeCommand").single().getAsJsonObject("params").get("command").asString)
    }

    @Test
    fun `a failing code action request offers no actions`() {
        val editor = test.open("a.fai")
        assertEquals(emptyList<Any>(), LanguageServerPlaceholderIntention.collect(test.project, editor, test.psiFile(editor)))
    }

    @Test
    fun `a pushed diagnostic is shown, restarts the file's highlighting and is replaced by the next push, and is left out once its server is gone`() {
        val editor = test.open("a.psh")
        awaitPushed(editor, "pushing", "first")
        assertEquals(listOf("ERROR (0,3) first []"), annotate(editor))
        val restarted = LinkedBlockingQueue<String>()
        // Records the document text at each highlighting restart for this file. A queue is used
        // because the restarts arrive on another thread.
        DaemonCodeAnalyzer.getInstance(test.project).restartListeners += { if (it?.virtualFile == editor.virtualFile) restarted += editor.document.getText() }
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(3, "d") })
        // Skips restarts that still saw "abc\n" and waits for the one after the typed d. If no
        // restart comes within ten seconds, poll returns null, the sequence ends and first throws.
        assertEquals("abcd\n", generateSequence { restarted.poll(10, TimeUnit.SECONDS) }.first { it != "abc\n" })
        assertEquals(listOf("ERROR (0,3) second []"), annotate(editor))

        // Once the pushing process is destroyed and has exited, its diagnostics must drop out of
        // the annotator's output.
        test.connection("pushing").process!!.destroy()
        test.connection("pushing").process!!.waitFor()
        assertEquals(emptyList<String>(), annotate(editor))
    }

    @Test
    fun `a pulled full report is shown, and an unchanged report keeps it`() {
        val editor = test.open("a.pul")
        // The second annotate pulls again and gets the unchanged report, so the earlier "pulled"
        // diagnostic must still be shown.
        assertEquals(listOf("ERROR (0,3) pulled []"), annotate(editor))
        assertEquals(listOf("ERROR (0,3) pulled []"), annotate(editor))
        // Index 1 is the second pull, which must send back resultId 1 from the first full report.
        assertEquals("1", pulling.received("textDocument/diagnostic")[1].getAsJsonObject("params").get("previousResultId").asString)
    }
}
