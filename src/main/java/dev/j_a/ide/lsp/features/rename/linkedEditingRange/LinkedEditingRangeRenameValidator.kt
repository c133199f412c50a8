/*
 * Accepts a new name only when a regular expression matches all of it, and otherwise returns an
 * invalid result that cites the name and the pattern.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameValidationResult
import com.intellij.refactoring.rename.api.RenameValidator
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LinkedEditingRangeRenameValidator(private val pattern: String) : RenameValidator {
  companion object {
    private const val message = ""
  }

  /**
   * Compiled once at construction, so an invalid pattern throws here rather than during
   * validation.
   */
  private val regex: Regex = Regex(pattern)

  override fun validate(newName: String): RenameValidationResult =
    if (regex.matches(newName)) {
      RenameValidationResult.ok()
    } else {
      RenameValidationResult.invalid(LanguageServerMessageBundle.i18n(message, newName, pattern))
    }
}
