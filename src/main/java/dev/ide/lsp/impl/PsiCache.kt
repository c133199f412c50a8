package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiModificationTracker
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import java.util.concurrent.ConcurrentHashMap

/** A key for a cached request: its name and its arguments. */
fun createRequestKey(name: String, vararg arguments: Any?): List<Any?> = listOf(name, *arguments)

private data class CacheKey(val configuration: LanguageServerConfiguration<*>, val key: Any, val modificationCount: Long)

private val psiCache = ConcurrentHashMap<CacheKey, Result<Any?>>()

/** The answer of [loader] for [key], kept until any document of the project changes. */
@Suppress("UNCHECKED_CAST")
suspend fun <T> loadWithPsiCache(project: Project, configuration: LanguageServerConfiguration<*>, key: Any, loader: suspend () -> T?): T? {
    val count = PsiModificationTracker.getInstance(project).modificationCount
    val cacheKey = CacheKey(configuration, key, count)
    psiCache[cacheKey]?.let { return it.getOrNull() as T? }
    psiCache.keys.removeIf { it.modificationCount != count }
    return loader().also { psiCache[cacheKey] = Result.success(it) }
}
