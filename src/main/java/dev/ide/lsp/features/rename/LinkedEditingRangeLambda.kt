/*
 * Builds a deferred linked-editing-range request that a suspending language server runs later.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Params are captured now, and the server is only called when the returned lambda is invoked.
 */
fun LinkedEditingRangeLambda(
  params: LinkedEditingRangeParams,
): suspend (SuspendingLanguageServer<out LanguageServer>) -> LinkedEditingRanges =
{
  it.textDocumentService.linkedEditingRange(params)
}
