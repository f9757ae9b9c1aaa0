package com.velvovik.sdk.base

/**
 * A linked list of listeners. A removed node keeps its [Node.next], so a walk that holds it (for
 * example a listener removing itself while being called) goes on with the rest of the list.
 */
class Listeners<T> {

    @Volatile
    var head: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val first = head
        if (first == null) {
            head = Node(listener)
            return
        }
        var node: Node<T> = first
        while (true) {
            if (node.value == listener) return
            node = node.next ?: break
        }
        node.next = Node(listener)
    }

    @Synchronized
    fun remove(listener: T) {
        var previous: Node<T>? = null
        var node = head
        while (node != null) {
            if (node.value == listener) {
                if (previous == null) head = node.next else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }

    fun peek(): T? = head?.value

    @Synchronized
    fun clear() {
        head = null
    }

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
    }
}
