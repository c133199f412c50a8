// Stand-in for the IntelliJ Platform's message bus: topics, subscribers and synchronous publishers.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    internal fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() } += handler
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            for (handler in subscribers[topic].orEmpty()) {
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
    )
}

class MessageBusConnection(private val bus: MessageBus) {
    /**
     * A subscription here can't be undone, while the platform's connection can be disconnected or
     * disposed.
     */
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(topic, handler)
}
