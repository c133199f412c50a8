/*
 * Commits all uncommitted documents of the handler's project under progress and returns the
 * document manager's Boolean result.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.psi.PsiDocumentManager

internal class CommitAllDocuments(private val handler: LanguageServerFindUsagesHandler) {
  operator fun invoke(): Boolean = PsiDocumentManager.getInstance(handler.project).commitAllDocumentsUnderProgress()
}
