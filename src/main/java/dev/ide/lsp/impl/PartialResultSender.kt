package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

// Closes the partial-result channel if the partial-result producer throws,
// then rethrows the failure.
internal class PartialResultSender<V : Any>(
    private val block: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<V>,
) {
    suspend operator fun invoke() {
        try {
            block(params)
        } catch (t: Throwable) {
            channel.close()
            throw t
        }
    }
}
