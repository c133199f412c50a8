// Stand-in for the IntelliJ Platform's extend-selection extension point.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface ExtendWordSelectionHandler {
    fun canSelect(e: PsiElement): Boolean

    /** Called in a read action; returns the ranges that selecting more may extend to. */
    fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange>?
}
