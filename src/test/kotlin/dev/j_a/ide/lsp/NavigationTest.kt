/*
 * Checks selection ranges, document highlights and implementation search against the servers
 * TestProject starts for TypeScript and CSS files. notes.txt serves as a file no server handles.
 * Each feature runs directly on an opened editor. processLocations is also fed hand-made locations
 * and links to show scope filtering and that a false from the processor ends the walk.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import dev.j_a.ide.lsp.features.documentHighlight.LanguageServerHighlightUsagesHandler
import dev.javalang.ide.lsp.features.implementation.LanguageServerImplementationsSearch
import dev.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Path

/** Selection ranges, document highlights and implementations. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NavigationTest {
    private val shapes = """
        interface Shape { area(): number; }
        class Circle implements Shape { area() { return 1 + 2; } }
        class Square implements Shape { area() { return 4; } }
    """.trimIndent()
    private val test = TestProject(
        mapOf("shapes.ts" to shapes, "vars.css" to ":root { --main: red; }\na { color: var(--main); }\n", "notes.txt" to "plain words"),
    )

    @AfterAll
    fun close() = test.close()

    private fun text(range: TextRange, editor: com.intellij.openapi.editor.Editor) = range.subSequence(editor.document.charsSequence).toString()

    @Test
    fun `selection ranges go from the innermost outwards, and a file without server has none`() {
        // The caret ends up on the 2 of "1 + 2", so the innermost range must be that literal.
        val editor = test.open("shapes.ts", "1 + 2", 4)
        val ranges = ApplicationManager.getApplication().runReadAction {
            LanguageServerExtendWordSelectionHandler().select(test.psiFile(editor), editor.document.charsSequence, editor.caretModel.offset, editor)
        }
        assertEquals(listOf("2", "1 + 2", "return 1 + 2;"), ranges.take(3).map { text(it, editor) })
        // Each range must contain the one before it, so the list only ever grows outwards.
        assertTrue(ranges.zipWithNext().all { (inner, outer) -> outer.contains(inner) })

        val plain = test.open("notes.txt", "words")
        assertEquals(emptyList<TextRange>(), ApplicationManager.getApplication().runReadAction {
            LanguageServerExtendWordSelectionHandler().select(test.psiFile(plain), plain.document.charsSequence, 2, plain)
        })
    }

    @Test
    fun `the definition of a variable is a write and its use a read, and a file without server has none`() {
        val editor = test.open("vars.css", "--main)")
        LanguageServerHighlightUsagesHandler(editor, test.psiFile(editor)).highlightUsages()
        val highlights = editor.highlighters.map { "${text(it.range, editor)} ${it.kind}" }
        // Sorting removes the server's order: "--main write usage" sorts first because w comes
        // after r.
        assertEquals(listOf("--main write usage", "--main read usage"), highlights.sortedDescending())

        val plain = test.open("notes.txt", "words")
        LanguageServerHighlightUsagesHandler(plain, test.psiFile(plain)).highlightUsages()
        assertEquals(emptyList<Any>(), plain.highlighters)
    }

    @Test
    fun `implementations come through the server for the element`() {
        val editor = test.open("shapes.ts", "area(): number")
        // A fake element over the four characters of area at the caret, inside the interface.
        val element = LanguageServerFakePsiElement(test.psiFile(editor), TextRange(editor.caretModel.offset, editor.caretModel.offset + 4), null, null)
        val found = ArrayList<PsiElement>()
        LanguageServerImplementationsSearch().execute(DefinitionsScopedSearch.SearchParameters(element, GlobalSearchScope.projectScope(test.project), true)) { found += it; true }
        assertEquals(listOf(2, 3), found.map { editor.document.getLineNumber(it.textOffset) + 1 })
    }

    @Test
    fun `locations and links in the scope reach the processor until it stops`() {
        val editor = test.open("shapes.ts")
        val uri = editor.virtualFile!!.url
        val configuration = test.configuration("typescript")
        val range = Range(Position(1, 6), Position(1, 12))
        val search = LanguageServerImplementationsSearch()
        val scope = GlobalSearchScope.projectScope(test.project)
        val found = ArrayList<String>()
        val all = search.processLocations(configuration, scope, Either.forLeft(listOf(Location(uri, range), Location("file:///elsewhere/x.ts", range)))) { found += it.text!!; true }
        val links = search.processLocations(configuration, scope, Either.forRight(listOf(LocationLink(uri, Range(Position(2, 0), Position(2, 40)), Range(Position(2, 6), Position(2, 12)))))) { found += it.text!!; true }
        assertTrue(all && links)
        assertEquals(listOf("Circle", "Square"), found)

        // The processor returns false on the first of the two locations, so the walk stops there
        // and returns false, adding one entry for three in all.
        val stopped = search.processLocations(configuration, scope, Either.forLeft(listOf(Location(uri, range), Location(uri, range)))) { found += it.text!!; false }
        assertEquals(false, stopped)
        assertEquals(3, found.size)
        // A scope over a path outside the project drops the location. The result stays true
        // because the processor never asked to stop.
        val outside = search.processLocations(configuration, SearchScope(listOf(Path.of("/nowhere"))), Either.forLeft(listOf(Location(uri, range)))) { found += it.text!!; true }
        assertTrue(outside)
        assertEquals(3, found.size)
    }
}
