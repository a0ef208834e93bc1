/*
 * Keeps the most recent elements up to a capacity and evicts the oldest first; each method that
 * removes elements reports how many, or whether any, were dropped so callers can count losses.
 */
package com.data.appinspect.storage

internal class BoundedRingBuffer<T>(
    capacity: Int,
) {
    private val elements = ArrayDeque<T>()

    var capacity: Int = capacity.coerceAtLeast(0)
        private set

    /**
     * A negative capacity counts as zero. Shrinking 5 elements to capacity 3 removes the two
     * oldest and returns 2.
     */
    fun updateCapacity(newCapacity: Int): Int {
        capacity = newCapacity.coerceAtLeast(0)
        if (capacity == 0) {
            val clearedCount = elements.size
            elements.clear()
            return clearedCount
        }

        var trimmedCount = 0
        while (elements.size > capacity) {
            elements.removeFirst()
            trimmedCount += 1
        }
        return trimmedCount
    }

    fun add(element: T): Boolean {
        // With zero capacity the element itself is dropped right away.
        if (capacity == 0) {
            return true
        }

        var droppedOldest = false
        if (elements.size == capacity) {
            elements.removeFirst()
            droppedOldest = true
        }

        elements.addLast(element)
        // Returns true only when the oldest element was evicted to make room.
        return droppedOldest
    }

    fun clear(): Int {
        val removedCount = elements.size
        elements.clear()
        return removedCount
    }

    fun replaceAll(newElements: List<T>) {
        elements.clear()
        if (capacity == 0) {
            return
        }

        // Keeps only the last capacity items: with capacity 2, the list [a, b, c] leaves [b, c].
        newElements.takeLast(capacity).forEach(elements::addLast)
    }

    fun isEmpty(): Boolean = elements.isEmpty()

    fun toList(): List<T> = elements.toList()
}
