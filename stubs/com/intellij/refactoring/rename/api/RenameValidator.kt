// Stand-in for the IntelliJ Platform's rename validation.
package com.intellij.refactoring.rename.api

class RenameValidationResult private constructor(val isValid: Boolean, val message: String?) {
    companion object {
        @JvmStatic
        fun ok() = RenameValidationResult(true, null)

        @JvmStatic
        fun invalid(message: String) = RenameValidationResult(false, message)
    }
}

interface RenameValidator {
    fun validate(newName: String): RenameValidationResult
}
