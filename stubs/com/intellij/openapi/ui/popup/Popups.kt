// Stand-in for the IntelliJ Platform's balloons: a balloon shown is recorded with its title and text.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel

class Balloon(val title: String?, val content: JComponent) {
    enum class Position { above, below, atLeft, atRight }

    fun show(target: RelativePoint, position: Position) {
        // Only records the balloon; target and position are ignored, where the platform shows it
        // on screen.
        JBPopupFactory.balloons += this
    }

    val text: String? get() = (content as? JLabel)?.text
}

class BalloonBuilder(private val content: JComponent) {
    private var title: String? = null
    fun setRequestFocus(requestFocus: Boolean) = this
    fun setTitle(title: String?) = apply { this.title = title }
    fun setCloseButtonEnabled(enabled: Boolean) = this
    fun setShadow(shadow: Boolean) = this
    fun createBalloon(): Balloon = Balloon(title, content)
}

object JBPopupFactory {
    val balloons: MutableList<Balloon> = CopyOnWriteArrayList()

    @JvmStatic
    fun getInstance(): JBPopupFactory = this

    fun createBalloonBuilder(content: JComponent) = BalloonBuilder(content)
}
