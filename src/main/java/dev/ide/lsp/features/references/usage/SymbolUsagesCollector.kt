/*
 * Turns one symbol search target into a list of usages by asking a single language server for
 * references to that symbol. collect first reads the target inside a read action and resolves its
 * configuration by id. It then runs a reference search and appends each reported location to a
 * local list.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.openapi.application.readAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget

/**
 * Collects symbol usages for a language server symbol search target.
 */
internal class SymbolUsagesCollector(
  private val query: LanguageServerUsagesQuery
) {

  /**
   * Searches for references for a single symbol.
   */
  suspend fun collect(): List<Usage> {
    val symbolTarget: LanguageServerSymbolSearchTarget = findSearchTarget(query)
    // If no configuration matches the symbol's id in this project, an empty list is returned and
    // no search runs.
    val configuration: LanguageServerConfiguration<*> =
      symbolTarget.symbol.configurationId.find(query.parameters.project)
        ?: return listOf<Usage>()
    val definitionUri: DocumentUri = symbolTarget.symbol.documentUri
    // The search starts at the start offset of the symbol's definition range, not at any caret
    // position.
    val definitionOffset: Int = symbolTarget.symbol.documentTextRange.startOffset
    val usages: MutableList<Usage> = mutableListOf<Usage>()
    // Declarations are excluded. Each hit gets the usage type from the server's customization, or
    // falls back to the plain reference type, and the processor returns true so the search
    // continues past it.
    LanguageServerReferencesSearch.processReferences(
      project = query.parameters.project,
      configurations = listOf<LanguageServerConfiguration<*>>(configuration),
      documentUri = definitionUri,
      offset = definitionOffset,
      includeDeclaration = false,
      processor = { currentConfiguration, referencingFile, textRange ->
        val usageType =
          currentConfiguration.descriptor.clientCustomization.findUsagesSupport.findUsageType(referencingFile, textRange)
            ?: LanguageServerUsageTypes.reference
        usages.add(LanguageServerPsiUsage(referencingFile, textRange, false, usageType))
        true
      }
    )
    return usages
  }

  private suspend fun findSearchTarget(query: LanguageServerUsagesQuery): LanguageServerSymbolSearchTarget {
    return readAction {
      // The cast throws if the query target is any other kind of search target.
      query.parameters.target as LanguageServerSymbolSearchTarget
    }
  }
}
