/*
 * Checks the call hierarchy with the TypeScript server and inlay hints with a scripted server. The
 * hierarchy test walks the caller tree one level at a time, from leaf up through mid to top. The
 * inlay test collects hints once per kind. It then checks where each hint lands, how part labels
 * are joined, and how many resolve requests were sent.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.actionSystem.DataContext
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.LanguageServerCallHierarchyProvider
import dev.j_a.ide.lsp.features.inlayHints.LanguageServerInlayHintsCollector
import org.eclipse.lsp4j.InlayHintKind
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Call hierarchy and inlay hints. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HierarchyAndInlaysTest {
    /**
     * In the protocol, kind 2 is a parameter hint and kind 1 a type hint. The third hint has a
     * label in parts, data 7 and no tooltip, and the resolve answer supplies the tooltip
     * "resolved".
     */
    private val hints = ScriptedDescriptor("hints", "hnt", """{"initialize":{"capabilities":{"inlayHintProvider":{"resolveProvider":true}}},
        "textDocument/inlayHint":[
          {"position":{"line":0,"character":1},"label":"name:","kind":2,"tooltip":"a parameter"},
          {"position":{"line":0,"character":2},"label":": number","kind":1,"tooltip":"a type"},
          {"position":{"line":1,"character":0},"label":[{"value":"Map<"},{"value":"K"},{"value":">"}],"kind":1,"data":7}],
        "inlayHint/resolve":{"position":{"line":1,"character":0},"label":[{"value":"Map<"},{"value":"K"},{"value":">"}],"kind":1,"tooltip":"resolved"}}""")
    private val test = TestProject(
        mapOf("calls.ts" to "function leaf() {}\nfunction mid() { leaf(); }\nfunction top() { mid(); }\n", "a.hnt" to "abc\ndef\n"),
        hints,
    )

    @AfterAll
    fun close() = test.close()

    @Test
    fun `callers come over two levels, and a function nobody calls has none`() {
        val editor = test.open("calls.ts", "leaf() {}")
        // Serves just the three data keys listed, and any other id gives null.
        val context = DataContext { id -> mapOf("project" to test.project, "editor" to editor, "virtualFile" to editor.virtualFile)[id] }
        val provider = LanguageServerCallHierarchyProvider()
        val tree = provider.createHierarchyBrowser(provider.getTarget(context)!!).treeStructure
        val callers = tree.buildChildren(tree.baseDescriptor).map { it as HierarchyNodeDescriptor }
        assertEquals(listOf("mid"), callers.map { it.presentableText })
        val second = tree.buildChildren(callers.single()).map { it as HierarchyNodeDescriptor }
        assertEquals(listOf("top"), second.map { it.presentableText })
        // top has no callers, so the walk ends at the second level.
        assertEquals(0, tree.buildChildren(second.single()).size)
    }

    @Test
    fun `hints land by their kind, labels join their parts, and a hint without tooltip is resolved`() {
        val editor = test.open("a.hnt")
        // Runs a fresh collector for one hint kind into a new sink and returns the inlays it
        // recorded.
        fun inlays(kind: InlayHintKind) = InlayTreeSink().also { LanguageServerInlayHintsCollector(kind).collectFromElement(test.psiFile(editor), it) }.inlays
        assertEquals(listOf(InlayTreeSink.Inlay(1, "name:", "a parameter")), inlays(InlayHintKind.Parameter))
        // Offsets come from zero-based positions in "abc\ndef\n": (0,2) is offset 2, and (1,0) is
        // offset 4, after three letters and a newline. The parts "Map<", "K" and ">" join to
        // "Map<K>".
        assertEquals(listOf(InlayTreeSink.Inlay(2, ": number", "a type"), InlayTreeSink.Inlay(4, "Map<K>", "resolved")), inlays(InlayHintKind.Type))
        // Exactly one resolve request is expected, since only the third hint has no tooltip.
        assertEquals(1, hints.received("inlayHint/resolve").size)
    }
}
