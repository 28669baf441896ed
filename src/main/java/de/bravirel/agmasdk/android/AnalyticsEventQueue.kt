/*
 * Holds a list of analytics events that several coroutines share. One Mutex guards every read and
 * write, and each method unlocks in a finally block, so a thrown exception still releases the
 * lock.
 */
package de.bravirel.agmasdk.android

import kotlinx.coroutines.sync.Mutex

class AnalyticsEventQueue {
    private val mutex: Mutex = Mutex()
    private var contents: MutableList<AnalyticsEvent> = emptyList<AnalyticsEvent>().toMutableList()

    suspend fun add(event: AnalyticsEvent) {
        mutex.lock()
        try {
            this.contents.add(event)
        } finally {
            mutex.unlock()
        }
    }

    suspend fun doEmpty() {
        mutex.lock()
        try {
            this.contents = emptyList<AnalyticsEvent>().toMutableList()
        } finally {
            mutex.unlock()
        }
    }

    /**
     * The predicate runs while the lock is held, so it must not call this queue, because Mutex is
     * not reentrant and would suspend forever.
     */
    suspend fun filter(predicate: (AnalyticsEvent) -> Boolean): List<AnalyticsEvent> {
        mutex.lock()
        try {
            return this.contents.filter(predicate)
        } finally {
            mutex.unlock()
        }
    }

    suspend fun size(): Int {
        mutex.lock()
        try {
            return this.contents.size
        } finally {
            mutex.unlock()
        }
    }

    suspend fun isEmpty(): Boolean {
        mutex.lock()
        try {
            return this.contents.isEmpty()
        } finally {
            mutex.unlock()
        }
    }

    suspend fun setContents(items: List<AnalyticsEvent>) {
        mutex.lock()
        try {
            // Copies the items, so later changes by the caller do not reach the queue.
            this.contents = items.toMutableList()
        } finally {
            mutex.unlock()
        }
    }

    suspend fun getContents(): List<AnalyticsEvent> {
        mutex.lock()
        try {
            // Returns a copy, which callers can read after the lock is released.
            return this.contents.toList()
        } finally {
            mutex.unlock()
        }
    }
}
