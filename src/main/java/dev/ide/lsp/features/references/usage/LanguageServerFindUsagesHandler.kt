/*
 * Connects the platform's find usages and usage search to language server references. The handler
 * factory accepts only server usage target elements. The handler commits documents, opens the
 * element's file for its servers and collects the usages before passing them to the processor. The
 * target provider asks the file's reference-capable servers for targets at the caret, and the
 * usage searcher opens the symbol's file before returning a query. Each step that waits on the
 * servers blocks cancellably.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.findUsages.UsageSearcher
import com.intellij.find.findUsages.UsageTargetProvider
import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.usages.impl.rules.UsageType
import com.intellij.util.Processor
import com.intellij.util.Query
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget

/** Opens the file for its servers, which answer only for the documents they have. */
private suspend fun openForServers(file: PsiFile) =
    (LanguageServerManager.getInstance(file.project) as LanguageServerManager2).openFile(file.virtualFile).await()

/**
 * Finds the usages of a server's symbol: commits the documents, then collects the server's references from the
 * definition's file.
 */
class LanguageServerFindUsagesHandler(private val target: LanguageServerUsageTargetElement) : FindUsagesHandler(target) {
    override fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean {
        val usages = runBlockingCancellable {
            // Committed first so that the servers see the current text.
            CommitDocumentsOnEdt(this@LanguageServerFindUsagesHandler)()
            // Opened before the request, as the servers answer only for their open documents; the
            // call waits until the open completes.
            openForServers(element.containingFile)
            // Asks for the usages of the element with this handler's target.
            CollectUsageInfos(element, target)()
        }
        // A null result counts as no usages. all stops at the first usage the processor refuses
        // and then returns false.
        return usages.orEmpty().all { processor.process(it) }
    }
}

class LanguageServerFindUsagesHandlerFactory : FindUsagesHandlerFactory {
    /**
     * Only server usage target elements are handled; other elements are left to other factories.
     */
    override fun canFindUsages(element: PsiElement): Boolean = element is LanguageServerUsageTargetElement

    /**
     * The same handler serves both find usages and highlight usages.
     */
    override fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? =
        (element as? LanguageServerUsageTargetElement)?.let(::LanguageServerFindUsagesHandler)
}

/** The targets at the caret: the definitions that the file's servers with references give for it. */
class LanguageServerUsageTargetProvider : UsageTargetProvider {
    override fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget> {
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { isSupported(file.virtualFile, ServerFeatures.TextDocument.references, ClientFeatures.TextDocument.references) }
        // With no such server nothing blocks and no targets are given.
        if (configurations.isEmpty()) return emptyArray()
        // The collection blocks the caller, cancellably, until the servers answer.
        return runBlockingCancellable { UsageTargetsCollector(editor, file, file.virtualFile, configurations, file.project).collect() }
    }
}

/** A usage of a server's symbol. */
class LanguageServerPsiUsage(override val file: PsiFile, override val range: TextRange, override val declaration: Boolean, override val usageType: UsageType?) : PsiUsage

/** Gives the query of a server symbol's usages. */
class LanguageServerUsageSearcher : UsageSearcher {
    override fun collectSearchRequest(parameters: UsageSearchParameters): Query<out Usage>? {
        // Null leaves other kinds of targets to other searchers.
        val target = parameters.target as? LanguageServerSymbolSearchTarget ?: return null
        // If the symbol's document has no PSI file, nothing is opened, but the query is still
        // returned.
        target.symbol.documentUri.findPsiFile(parameters.project)?.let { runBlockingCancellable { openForServers(it) } }
        return LanguageServerUsagesQuery(parameters)
    }
}
