// Stand-in for the IntelliJ Platform's Logger: writes warnings and errors to standard error and keeps them.
package com.intellij.openapi.diagnostic

open class Logger(private val name: String) {
    /**
     * Debug output here depends only on the `lsp.debug` system property, not on the platform's log
     * configuration.
     */
    open val isDebugEnabled: Boolean get() = System.getProperty("lsp.debug") != null

    fun debug(message: String?) {
        if (isDebugEnabled) System.err.println("DEBUG [$name] $message")
    }

    fun debug(message: String?, t: Throwable?) = debug("$message ${t ?: ""}")

    fun warn(message: String?) = warn(message, null)

    fun warn(t: Throwable) = warn(t.message, t)

    fun warn(message: String?, t: Throwable?) = log("WARN", message, t)

    fun warnInProduction(t: Throwable) = warn(t)

    fun error(message: String?) = error(message, null)

    fun error(t: Throwable) = error(t.message, t)

    fun error(message: String?, t: Throwable?) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        logged += "$level $message${t?.let { " $it" } ?: ""}"
        if (!quiet) System.err.println("$level [$name] $message${t?.let { ": $it" } ?: ""}")
    }

    companion object {
        /** Warnings and errors logged so far. */
        val logged: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

        @Volatile
        var quiet = false

        @JvmStatic
        fun getInstance(name: String): Logger = Logger(name)

        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
    }
}
