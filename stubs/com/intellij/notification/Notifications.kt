// Stand-in for the IntelliJ Platform's notifications: each notification shown is recorded.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * The notification is only recorded: the project is ignored and nothing is displayed.
     */
    fun notify(project: Project?) {
        shown += this
    }

    companion object {
        val shown: MutableList<Notification> = CopyOnWriteArrayList()
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}
