package dev.j_a.ide.lsp

import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.usageView.UsageInfo
import dev.ide.lsp.features.references.usage.LanguageServerFindUsagesHandlerFactory
import dev.ide.lsp.features.references.usage.LanguageServerPsiUsage
import dev.ide.lsp.features.references.usage.LanguageServerUsageSearcher
import dev.ide.lsp.features.references.usage.LanguageServerUsageTargetProvider
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbol
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget
import example.SymbolSearchParameters
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UsagesTest {
    /**
     * Builds an LSP Location as JSON covering columns 0 to 3 of the 0-based `line` in `a.ref`.
     * `${'$'}` emits a literal dollar sign, so `${ROOT}` reaches the script text as written rather
     * than being expanded by Kotlin.
     */
    private fun location(line: Int) = """{"uri":"${'$'}{ROOT}a.ref","range":{"start":{"line":$line,"character":0},"end":{"line":$line,"character":3}}}"""
    /**
     * `.replace` turns `a.ref` into `a.rfl`, so this server's definition points into its own file,
     * and its script has no references entry.
     */
    private val failing = ScriptedDescriptor("refs-failing", "rfl", """{"initialize":{"capabilities":{"referencesProvider":true,"definitionProvider":true}},
        "textDocument/definition":[${location(0)}]}""".replace("a.ref", "a.rfl"))
    private val counting = ScriptedDescriptor("refs", "ref", """{"initialize":{"capabilities":{"referencesProvider":true,"definitionProvider":true}},
        "textDocument/definition":[${location(0)}], "textDocument/references":[${location(1)}]}""")
    /**
     * Built once for the class instance and shared by every test, so state such as the requests
     * recorded by `counting` carries over from one test to the next.
     */
    private val test = TestProject(
        mapOf("tsconfig.json" to "{}", "lib.ts" to "export function f() {}\n", "use.ts" to "import { f } from './lib';\nf();\nf();\n",
            "a.rfl" to "abc\n", "a.ref" to "abc\nabc\n", "notes.txt" to "words"),
        failing, counting,
    )

    @AfterAll
    fun close() = test.close()

    /**
     * For each target at the caret, the find-usages handler collects usages into a list, and each
     * usage is rendered as its file name and 1-based line, taken from the element's text offset.
     * The results of all targets are concatenated in target order.
     */
    private fun usages(editor: Editor): List<String> = LanguageServerUsageTargetProvider().getTargets(editor, test.psiFile(editor)).flatMap { target ->
        val element = (target as PsiElement2UsageTargetAdapter).element as LanguageServerUsageTargetElement
        val found = ArrayList<UsageInfo>()
        // The processor returns `true` to keep the search going; returning `false` would stop it
        // after the first usage.
        LanguageServerFindUsagesHandlerFactory().createFindUsagesHandler(element, false)!!.processElementUsages(element, { found += it; true }, FindUsagesOptions(test.project))
        found.map { "${it.element.containingFile.name}:${it.element.containingFile.fileDocument.getLineNumber(it.element.textOffset) + 1}" }
    }

    @Test
    fun `usages across two files come in order, on both paths`() {
        val editor = test.open("use.ts", "f();")
        // Expects the declaration in `lib.ts`, then the import and both calls in `use.ts`, ordered
        // by file and then by line.
        assertEquals(listOf("lib.ts:1", "use.ts:1", "use.ts:2", "use.ts:3"), usages(editor))

        // `single()` also asserts that there is exactly one target at this caret. Its
        // configuration id, file and target range rebuild the symbol that the searcher path starts
        // from.
        val element = (LanguageServerUsageTargetProvider().getTargets(editor, test.psiFile(editor)).single() as PsiElement2UsageTargetAdapter).element as LanguageServerUsageTargetElement
        val symbol = LanguageServerSymbol(element.configurationId, DocumentUri.of(element.contextFile.virtualFile), element.targetRange)
        val found = LanguageServerUsageSearcher().collectSearchRequest(SymbolSearchParameters(test.project, LanguageServerSymbolSearchTarget(symbol)))!!.findAll()
        // The searcher path yields `PsiUsage` ranges rather than `UsageInfo` elements, and must
        // give the same four entries in the same order.
        assertEquals(listOf("lib.ts:1", "use.ts:1", "use.ts:2", "use.ts:3"), found.map {
            it as LanguageServerPsiUsage
            "${it.file.name}:${it.file.fileDocument.getLineNumber(it.range.startOffset) + 1}"
        })
    }

    @Test
    fun `a server error ends the search with nothing, and a file no server supports gives nothing`() {
        // The `.rfl` server scripts no references answer, and the search must end with an empty
        // list rather than an exception. No registered server is for `.txt`, so that file gives no
        // targets at all.
        assertEquals(emptyList<String>(), usages(test.open("a.rfl")))
        assertEquals(emptyList<String>(), usages(test.open("notes.txt", "words")))
    }

    @Test
    fun `a cached answer is reused until a document changes`() {
        val editor = test.open("a.ref")
        assertEquals(listOf("a.ref:2"), usages(editor))
        // The repeated call must be answered from the cache; the count of 1 below proves that only
        // one references request reached the server.
        assertEquals(listOf("a.ref:2"), usages(editor))
        assertEquals(1, counting.received("textDocument/references").size)
        // The edit runs on the EDT and changes `a.ref`, which must invalidate the cached answer;
        // the count of 2 two lines below checks that a new request was sent.
        WriteCommandAction.runWriteCommandAction(test.project, "type", null, Runnable { editor.document.insertString(0, "x") })
        assertEquals(listOf("a.ref:2"), usages(editor))
        assertEquals(2, counting.received("textDocument/references").size)
    }
}
