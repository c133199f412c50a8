/*
 * Gathers the reference usages of one PSI element as UsageInfo objects. It reads the element's
 * virtual file and start offset inside a read action. It then lets LanguageServerReferencesSearch
 * pass each reference it finds to a ReferenceUsageCollector, which adds to a shared list.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement

internal class CollectUsageInfos(
  private val element: PsiElement,
  private val usageTarget: LanguageServerUsageTargetElement,
) {
  suspend operator fun invoke(): List<UsageInfo>? {
    // Elements without a backing virtual file have no server-side references.
    val (file, offset) = readAction { element.fileAndOffset() } ?: return null
    val results = ArrayList<UsageInfo>()
    LanguageServerReferencesSearch.processReferences(
      element.project, file, offset, false,
      ReferenceUsageCollector(results, usageTarget)::invoke,
    )
    // An empty list, unlike null, means the element had a file but no references were collected.
    return results
  }

  private fun PsiElement.fileAndOffset(): Pair<VirtualFile, Int>? {
    val file = containingFile.virtualFile ?: return null
    return file to textRange.startOffset
  }
}
