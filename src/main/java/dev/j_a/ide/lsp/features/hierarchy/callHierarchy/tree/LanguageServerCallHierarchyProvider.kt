/*
 * Opens a call hierarchy for the function at the caret. getTarget asks each server that supports
 * prepareCallHierarchy about the caret position. It keeps the first item of the first server that
 * returns one, wrapping it with its configuration in an empty-range fake element at the caret.
 * createHierarchyBrowser unpacks that element into a base node and a CallerTreeStructure bound to
 * the same server.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.Range

/** A call hierarchy item of a server's. */
class CallHierarchyItemAdapter(val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name: String get() = item.name
    override val detail: String? get() = item.detail
    override val uri: String get() = item.uri
    override val selectionRange: Range get() = item.selectionRange
}

/** The function at the caret, as the server prepared it for its call hierarchy. */
class CallHierarchyTarget(file: PsiFile, range: TextRange, val configuration: LanguageServerConfiguration<*>, val item: CallHierarchyItemAdapter) :
    LanguageServerFakePsiElement(file, range, item.name, null)

/** Shows the callers of the function at the caret: the base node is the server's item, its children the callers. */
class LanguageServerCallHierarchyProvider : HierarchyProvider {
    override fun getTarget(dataContext: DataContext): PsiElement? {
        // The project, editor and virtual file must all be in the data context, and any missing
        // piece means no target.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return null
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(file, ServerFeatures.TextDocument.callHierarchy, ClientFeatures.TextDocument.callHierarchy) }
        for (configuration in configurations) {
            // Computed per server because each configuration has its own position encoding.
            val position = configuration.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset)
            val params = CallHierarchyPrepareParams(DocumentUri.of(file).asIdentifier(), position)
            val item = runBlockingCancellable { configuration.sendRequestAsync { it.textDocumentService.prepareCallHierarchy(params) } }
                ?.firstOrNull() ?: continue
            // An empty range at the caret offset: the target marks a place, not the range the
            // server gave for the item.
            val range = TextRange(editor.caretModel.offset, editor.caretModel.offset)
            return CallHierarchyTarget(psiFile, range, configuration, CallHierarchyItemAdapter(item))
        }
        return null
    }

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        // Expects a target made by getTarget; another element type makes the cast throw
        // ClassCastException.
        target as CallHierarchyTarget
        // Uses the default presentation: the name, then a non-blank detail in parentheses.
        val support = LanguageServerCallHierarchySupport()
        // A null parent makes this the root node.
        val base = LanguageServerHierarchyNodeDescriptor(target.project, null, target.item, support)
        return HierarchyBrowser(CallerTreeStructure(target.project, target.configuration, support, base))
    }
}
