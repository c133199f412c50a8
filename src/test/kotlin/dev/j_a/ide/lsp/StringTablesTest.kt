/*
 * Checks that the client capabilities come out with their boolean and enum settings in place, and
 * that three implementation classes can be loaded and statically initialised without throwing.
 */
package dev.j_a.ide.lsp

import dev.ide.lsp.impl.ClientCapabilityFactory
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StringTablesTest {
    @Test
    fun `the client capabilities load with their non-string parts set`() {
        val capabilities = ClientCapabilityFactory.createClientCapabilities()
        assertTrue(capabilities.textDocument.rename.prepareSupport)
        assertEquals(PrepareSupportDefaultBehavior.Identifier, capabilities.textDocument.rename.prepareSupportDefaultBehavior)
        // `requests.full` is an lsp4j `Either`, so `right` holds a value only when `full` was set
        // to its options object; a left value would make `right` null and this line would throw.
        assertTrue(capabilities.textDocument.semanticTokens.requests.full.right.delta)
        assertTrue(capabilities.window.workDoneProgress)
        assertTrue(capabilities.workspace.workspaceEdit.documentChanges)
    }

    @Test
    fun `each class with a packed string table loads`() {
        val names = listOf(
            "dev.ide.lsp.impl.LanguageClientImpl",
            "dev.ide.lsp.features.references.usage.LanguageServerReferencesSearch",
            "dev.ide.lsp.features.rename.LanguageServerChoosingRenamer",
        )
        for (name in names) {
            // Passing `true` runs each class's static initialisation now, so an exception there
            // fails this test instead of surfacing on first use.
            Class.forName(name, true, javaClass.classLoader)
        }
    }
}
