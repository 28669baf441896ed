/*
 * Guards one value with a coroutine Mutex, so reads, writes and compare-and-set from concurrent
 * coroutines never interleave.
 */
package de.bravirel.agmasdk.android

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MutexProperty<T>(
    private var wrappedValue: T
) {

    private val mutex = Mutex()

    suspend fun set(value: T) {
        mutex.withLock { wrappedValue = value }
    }

    suspend fun get() : T = mutex.withLock {  wrappedValue }

    /**
     * Compares with ==, so any equal value matches.
     */
    suspend fun compareAndSet(expected: T, value: T): Boolean = mutex.withLock {
        (wrappedValue == expected).also { if (it) wrappedValue = value }
    }

}
