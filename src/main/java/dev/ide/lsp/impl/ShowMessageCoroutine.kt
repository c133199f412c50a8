/*
 * Shows a language server's message to the user. Depending on the display type, it appears either
 * as a notification in the support's ShowMessage group or as a modal dialog. The icon is resolved
 * from the message type first, but only the dialog uses it.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

private class ShowMessageCoroutine(
    private val params: MessageParams,
    private val displayType: MessageDisplayType,
    private val support: ClientWindowUserInterfaceSupport,
    private val title: String,
    private val client: LanguageClientImpl
) {
    fun run() {
        val icon = IconResolver.resolve(LanguageClientImpl.icons, params.type)
        if (displayType == MessageDisplayType.Notification) {
            // Error and Warning keep their own levels; every other message type, such as Info or
            // Log, becomes INFORMATION.
            val notificationType = when (params.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }
            support.getMessageGroup(LanguageServerMessageGroupType.ShowMessage)
                .createNotification(title, params.message, notificationType)
                .notify(project)
        } else {
            // Any display type other than Notification ends here, in a dialog with the given
            // title.
            Messages.showMessageDialog(project, params.message, title, icon)
        }
    }

    /**
     * Read from the client on each access, not stored.
     */
    private val project
        get() = client.project
}
