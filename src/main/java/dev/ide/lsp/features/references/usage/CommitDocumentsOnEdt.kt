/*
 * Runs CommitAllDocuments on the event dispatch thread from a coroutine, suspending the caller
 * until the commit finishes and returning its Boolean result.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CommitDocumentsOnEdt(private val handler: LanguageServerFindUsagesHandler) {
  suspend operator fun invoke(): Boolean = withContext(Dispatchers.EDT) { CommitAllDocuments(handler)() }
}
