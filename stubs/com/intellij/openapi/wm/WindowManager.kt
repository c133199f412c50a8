// Stand-in for the IntelliJ Platform's window manager: every project has a status bar.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel

class StatusBar {
    val component: JComponent = JPanel()
}

object WindowManager {
    private val statusBar = StatusBar()

    @JvmStatic
    fun getInstance(): WindowManager = this

    fun getStatusBar(project: Project): StatusBar? = statusBar
}
