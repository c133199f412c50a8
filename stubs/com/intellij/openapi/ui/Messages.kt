// Stand-in for the IntelliJ Platform's dialogs: each dialog shown is recorded; a dialog that asks answers from
// [Messages.answers], filled by the example or a test (as the IDE's test dialogs do); an empty queue cancels.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

object Messages {
    data class Shown(val kind: String, val title: String?, val message: String?, val options: List<String> = emptyList())

    val shown: MutableList<Shown> = CopyOnWriteArrayList()

    /** Answers for the next dialogs: an Int (button index) or a String (input text). */
    val answers = ConcurrentLinkedDeque<Any>()

    private class NamedIcon(val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = name
    }

    private val errorIcon: Icon = NamedIcon("error")
    private val warningIcon: Icon = NamedIcon("warning")
    private val informationIcon: Icon = NamedIcon("information")

    @JvmStatic fun getErrorIcon(): Icon = errorIcon
    @JvmStatic fun getWarningIcon(): Icon = warningIcon
    @JvmStatic fun getInformationIcon(): Icon = informationIcon

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String?, title: String?, icon: Icon?) {
        shown += Shown("message:$icon", title, message)
    }

    /** Returns the chosen button's index, or -1 when the dialog is cancelled. */
    @JvmStatic
    fun showDialog(project: Project?, message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        shown += Shown("dialog", title, message, options.toList())
        return answers.pollFirst() as? Int ?: -1
    }

    @JvmStatic
    fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: Any?): String? {
        shown += Shown("input", title, message, listOfNotNull(initialValue))
        return answers.pollFirst() as? String
    }
}
