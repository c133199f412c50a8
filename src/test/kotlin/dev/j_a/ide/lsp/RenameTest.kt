/*
 * Checks rename through the renamers the factory creates from a data context. The cases are a
 * TypeScript rename across two files on disk, a refused prepareRename, a server with no rename
 * answer, a read-only document, and linked editing in HTML. Failures are measured by counting
 * error hints and shown notifications before and after each rename.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.refactoring.rename.Renamer
import dev.ide.lsp.features.rename.LanguageServerRenamerFactory
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeRenameValidator
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RenameTest {
    /**
     * prepareRename answers null, and the test expects the renamer to report this with an error
     * hint.
     */
    private val refusing = ScriptedDescriptor("refusing", "rrf", """{"initialize":{"capabilities":{"renameProvider":{"prepareProvider":true}}},"textDocument/prepareRename":null}""")
    /**
     * Declares rename support but scripts no textDocument/rename, so ScriptedServer answers with
     * the error message "no textDocument/rename". The notification must carry that message.
     */
    private val failing = ScriptedDescriptor("rename-failing", "rfa", """{"initialize":{"capabilities":{"renameProvider":true}}}""")
    private val test = TestProject(
        mapOf("tsconfig.json" to "{}", "lib.ts" to "export function f() {}\n", "use.ts" to "import { f } from './lib';\nf();\n",
            "ro.ts" to "export const g = 1;\nexport const h = g;\n", "a.rrf" to "abc", "a.rfa" to "abc", "page.html" to "<div>x</div>\n"),
        refusing, failing,
    )

    @AfterAll
    fun close() = test.close()

    /**
     * Builds a context from the editor and expects exactly one renamer; single throws if the
     * factory gives none or several.
     */
    private fun renamer(editor: Editor): Renamer {
        val context = DataContext { id -> mapOf("project" to test.project, "editor" to editor, "virtualFile" to editor.virtualFile)[id] }
        return LanguageServerRenamerFactory().createRenamers(context).single()
    }

    /**
     * Unit test mode is on only while this one rename runs, on the UI thread through
     * invokeAndWait. The finally block turns it off even if the rename throws, so other tests run
     * with it off.
     */
    private fun renameInTestMode(editor: Editor, newName: String) {
        ApplicationManager.getApplication().isUnitTestMode = true
        try {
            ApplicationManager.getApplication().invokeAndWait { (renamer(editor) as TestableRenamer).performRename(newName) }
        } finally {
            ApplicationManager.getApplication().isUnitTestMode = false
        }
    }

    /**
     * Reads the saved file from disk, so assertions see what the rename wrote.
     */
    private fun disk(name: String) = Files.readString(Path.of(test.project.basePath, name))

    @Test
    fun `a rename changes both files`() {
        renameInTestMode(test.open("lib.ts", "f()"), "g")
        assertEquals("export function g() {}\n", disk("lib.ts"))
        assertEquals("import { g } from './lib';\ng();\n", disk("use.ts"))
    }

    @Test
    fun `a refused prepareRename shows the error hint`() {
        // Counts hints already shown so that only the one from this rename is checked.
        val hints = HintManager.errorHints.size
        ApplicationManager.getApplication().invokeAndWait { renamer(test.open("a.rrf")).performRename() }
        assertEquals(hints + 1, HintManager.errorHints.size)
    }

    @Test
    fun `a server error and a read-only file each end in the rename error notification`() {
        val before = Notification.shown.size
        renameInTestMode(test.open("a.rfa"), "b")
        val readOnly = test.open("ro.ts", "g;")
        // Marking the document read-only makes this rename fail, and its text must stay as it was.
        readOnly.document.isWritable = false
        renameInTestMode(readOnly, "k")
        val shown = Notification.shown.drop(before)
        // The server error and the read-only file each add one notification, in that order.
        assertEquals(listOf("lsp.RenameError", "lsp.RenameError"), shown.map { it.groupId })
        assertTrue(shown[0].content.contains("no textDocument/rename"), shown[0].content)
        assertEquals("export const g = 1;\nexport const h = g;\n", readOnly.document.getText())
    }

    @Test
    fun `linked editing keeps the ranges equal, and the validator refuses names outside the word pattern`() {
        val editor = test.open("page.html", "div")
        // Without a name, performRename starts linked editing on the tag under the caret. ision is
        // typed right after div in the opening tag, and the closing tag must change with it.
        ApplicationManager.getApplication().invokeAndWait { renamer(editor).performRename() }
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(editor.caretModel.offset + 3, "ision") })
        assertEquals("<division>x</division>\n", editor.document.getText())

        assertTrue(LinkedEditingRangeRenameValidator("[a-z]+").validate("span").isValid)
        // "a b" holds a space, which [a-z]+ doesn't match.
        assertFalse(LinkedEditingRangeRenameValidator("[a-z]+").validate("a b").isValid)
    }
}
