package dev.ide.lsp.features.references.usage

import com.intellij.usages.impl.rules.UsageType
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

/**
 * Usage types for reference results reported by a language server.
 */
object LanguageServerUsageTypes {
  @JvmStatic
  val reference: UsageType = UsageType(LanguageServerMessageBundle.lazyI18n(""))
}
