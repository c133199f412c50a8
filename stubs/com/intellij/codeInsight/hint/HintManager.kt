// Stand-in for the IntelliJ Platform's hints: each hint shown is recorded.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

object HintManager {
    val errorHints: MutableList<String?> = CopyOnWriteArrayList()

    @JvmStatic
    fun getInstance(): HintManager = this

    fun showErrorHint(editor: Editor, text: String?) {
        errorHints += text
    }
}
