// Stand-in for the IntelliJ Platform's refactoring API; its own messages are given by their keys.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any?): String = key

    @JvmStatic
    fun getCannotRefactorMessage(message: String?): String = message ?: ""
}
