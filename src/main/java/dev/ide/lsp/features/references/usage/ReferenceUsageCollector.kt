package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement

/**
 * Adds a usage for the given range of a file to [usages]. The usage points to the name identifier found there
 * or, if there is none, to a fake element covering the range.
 */
internal class ReferenceUsageCollector(
  private val usages: MutableList<UsageInfo>,
  private val element: LanguageServerUsageTargetElement,
) {

  suspend operator fun invoke(
    configuration: LanguageServerConfiguration<*>,
    file: PsiFile,
    range: TextRange,
  ): Boolean {
    usages += readAction { createUsageInfo(configuration, file, range, element) }
    return true
  }

  private fun createUsageInfo(
    configuration: LanguageServerConfiguration<*>,
    file: PsiFile,
    range: TextRange,
    element: LanguageServerUsageTargetElement,
  ) = UsageInfo(
    configuration.descriptor.clientCustomization.languageSyntaxSupport.findNameIdentifierElement(file, range)
      ?: LanguageServerFakePsiElement(
        file,
        range,
        element.presentableText,
        null,
      ),
    false,
  )
}
