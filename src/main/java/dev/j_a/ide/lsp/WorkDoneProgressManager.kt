/*
 * Turns a server's work done progress into background indicators keyed by token. A token must be
 * created before begin shows an indicator. report and end reach only tokens that have begun, and
 * end or cancel removes the token, so later messages for it are ignored.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a server's work done progress as the IDE's background progress. Cancelling a cancellable progress
 * calls [onCancel] with its token.
 */
class WorkDoneProgressManager(
    private val project: Project,
    private val onCancel: (Either<String, Int>) -> Unit,
) {
    private val created = ConcurrentHashMap.newKeySet<Either<String, Int>>()
    private val indicators = ConcurrentHashMap<Either<String, Int>, ProgressIndicator>()

    fun create(token: Either<String, Int>) {
        created += token
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // Each created token begins once; a begin for a token never created is ignored.
        if (!created.remove(token)) return
        val indicator = ProgressManager.showBackgroundProgress(title)
        indicators[token] = indicator
        update(indicator, message, cancellable, percentage)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        indicators[token]?.let { update(it, message, cancellable, percentage) }
    }

    fun end(token: Either<String, Int>, message: String?) {
        val indicator = indicators.remove(token) ?: return
        if (message != null) indicator.text = message
        indicator.fraction = 1.0
        indicator.stop()
    }

    /** The user cancelled the progress of [token]. */
    fun cancel(token: Either<String, Int>) {
        val indicator = indicators.remove(token) ?: return
        indicator.cancel()
        // onCancel runs only when the server last marked the progress cancellable.
        if (indicator.isCancelable) onCancel(token)
    }

    /**
     * Stops every indicator without calling onCancel.
     */
    fun closeAll() {
        created.clear()
        indicators.values.forEach { it.stop() }
        indicators.clear()
    }

    private fun update(indicator: ProgressIndicator, message: String?, cancellable: Boolean, percentage: Int?) {
        if (message != null) indicator.text = message
        indicator.isCancelable = cancellable
        // The server's 0 to 100 becomes a fraction: 45 gives 0.45.
        if (percentage != null) indicator.fraction = percentage / 100.0
    }
}
