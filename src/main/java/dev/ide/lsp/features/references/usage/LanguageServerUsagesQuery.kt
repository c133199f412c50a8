package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.ReadActionProcessor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor
import com.intellij.util.Query
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * [Query] over the usages found for the given search parameters.
 *
 * All usages are collected eagerly on a background thread; [forEach] then feeds them to the consumer inside a read action.
 */
data class LanguageServerUsagesQuery(val parameters: UsageSearchParameters) : Query<Usage> {
  override fun findAll(): Collection<Usage> {
    ThreadingAssertions.assertBackgroundThread()
    return runBlockingCancellable { SymbolUsagesCollector(this@LanguageServerUsagesQuery).collect() }
  }

  override fun findFirst(): Usage? = CommonProcessors.FindFirstProcessor<Usage>().also(::forEach).foundValue

  override fun forEach(consumer: Processor<in Usage>): Boolean {
    val readBound = ReadActionProcessor.wrapInReadAction(consumer)
    for (usage in findAll()) if (!readBound.process(usage)) return false
    return true
  }

  override fun toString(): String = "$parameters"
}
