/*
 * Builds the usage targets for a find-usages request started at the editor caret, by asking each
 * given language server where the symbol under the caret is defined. For each configuration,
 * collect converts the caret into that server's position encoding inside a read action and loads
 * definition ranges outside it. Then, under another read action, it wraps each definition that
 * maps to a PSI file in a target element and an adapter. Results from all servers are merged into
 * one array in configuration order, and servers that report nothing add nothing.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.customization.ClientLanguageSyntaxSupport
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Collects [UsageTarget]s for a language-server usages search.
 */
internal class UsageTargetsCollector(
  private val editor: Editor,
  private val psiFile: PsiFile,
  private val virtualFile: VirtualFile,
  private val configurations: Collection<LanguageServerConfiguration<*>>,
  private val project: Project
) {

  /**
   * Collects usage targets for all configured language servers.
   *
   * Iterates over language-server configurations, resolves the element at the caret and turns the
   * definitions reported by each server into usage targets.
   */
  suspend fun collect(): Array<UsageTarget> {
    // The caret offset, document and URI are taken once and shared by every configuration in the
    // loop.
    val caretOffset: Int = editor.caretModel.offset
    val document: Document = psiFile.fileDocument
    val documentUri: DocumentUri = DocumentUri.of(virtualFile)
    val usageTargets: MutableList<UsageTarget> = mutableListOf()
    for (configuration: LanguageServerConfiguration<*> in configurations) {
      val languageSyntaxSupport: ClientLanguageSyntaxSupport =
        configuration.descriptor.clientCustomization.languageSyntaxSupport
      // Position and range are recomputed for each configuration because each server may use a
      // different position encoding.
      val (position, range, targetName) = readAction {
        resolveTargetPosition(configuration, document, caretOffset, languageSyntaxSupport, psiFile)
      }
      val definitions =
        LanguageServerDefinitionService.getInstance()
          .loadDefinitionRanges(project, configuration, documentUri, position, range, true)
      // Null and empty results both skip straight to the next server.
      if (definitions.isNullOrEmpty()) continue
      // Building targets runs under a read action because it looks up PSI files and their
      // documents.
      readAction { addUsageTargets(definitions, project, configuration, usageTargets, targetName) }
    }
    return usageTargets.toTypedArray<UsageTarget>()
  }

  private fun resolveTargetPosition(
    configuration: LanguageServerConfiguration<*>,
    document: Document,
    caretOffset: Int,
    languageSyntaxSupport: ClientLanguageSyntaxSupport,
    psiFile: PsiFile
  ): Triple<Position, Range, String?> {
    val position = configuration.positionEncoding.offsetToPosition(document, caretOffset)
    // When syntax support finds no element at the caret, an empty range at the caret is used. For
    // example, offset 42 gives TextRange(42, 42).
    val targetRange =
      languageSyntaxSupport.findElementRange(psiFile, caretOffset) ?: TextRange(caretOffset, caretOffset)
    val range = configuration.positionEncoding.textRangeToRange(document, targetRange)
    // The name may be null, and it is passed unchanged to every target built from this server's
    // definitions.
    val name = languageSyntaxSupport.findElementName(psiFile, caretOffset, document)
    return Triple(position, range, name)
  }

  private fun addUsageTargets(
    definitions: List<DocumentUriRange>,
    project: Project,
    currentConfiguration: LanguageServerConfiguration<*>,
    usageTargets: MutableList<UsageTarget>,
    targetElementName: String?
  ) {
    for (definition in definitions) {
      // Definitions whose URI has no PSI file in the project are dropped without error.
      val contextFile = definition.documentUri.findPsiFile(project) ?: continue
      val range: Range = definition.range
      val document: Document = contextFile.fileDocument
      // The server's range is converted back to offsets with the same encoding that was used to
      // build the request.
      val textRange: TextRange = currentConfiguration.positionEncoding.rangeToTextRange(document, range)
      val element: PsiElement =
        LanguageServerUsageTargetElement(
          configurationId = currentConfiguration.id,
          contextFile = contextFile,
          targetRange = textRange,
          targetElementName = targetElementName,
          oldName = null,
          newName = null
        )
      val adapter: PsiElement2UsageTargetAdapter =
        PsiElement2UsageTargetAdapter(element, false)
      usageTargets.add(adapter)
    }
  }
}
