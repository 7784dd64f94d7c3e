/*
 * Joins two asynchronously started sides into one outcome: bindPair gives both starters shared
 * done and error callbacks backed by one counter and one failure flag, and createDirections builds
 * a pair's two opposite directions.
 */
package app.translation.channel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onBothDone runs only on the call that lifts the count to exactly 2 while no failure is recorded,
 * so a third call reaching 3 runs nothing.
 */
internal fun countDownAndRun(counter: AtomicInteger, alreadyFailed: AtomicBoolean, onBothDone: () -> Unit) {
    val current = counter.incrementAndGet()
    if (current == 2 && !alreadyFailed.get()) {
        onBothDone()
    }
}

/**
 * compareAndSet lets only the first error through, and later errors from either side are dropped.
 */
internal fun runOnce(alreadyFailed: AtomicBoolean, onSharedAction: () -> Unit, onError: (Int, String) -> Unit, code: Int, message: String) {
    if (alreadyFailed.compareAndSet(false, true)) {
        onSharedAction()
        onError.invoke(code, message)
    }
}

internal fun createDirections(lang1: String, lang2: String): PipelineDirections {
    return PipelineDirections(
        left = PipelineDirection(sourceLang = lang2, targetLang = lang1),
        right = PipelineDirection(sourceLang = lang1, targetLang = lang2)
    )
}

internal fun bindPair(
    startFirst: ((() -> Unit), ((Int, String) -> Unit)) -> Unit,
    startSecond: ((() -> Unit), ((Int, String) -> Unit)) -> Unit,
    onSharedAction: () -> Unit,
    onBothDone: () -> Unit,
    onError: (Int, String) -> Unit
) {
    val counter = AtomicInteger(0)
    val alreadyFailed = AtomicBoolean(false)

    val onSideDone: () -> Unit = { countDownAndRun(counter, alreadyFailed, onBothDone) }

    val onSideError: (Int, String) -> Unit = { code, message -> runOnce(alreadyFailed, onSharedAction, onError, code, message) }

    startFirst(onSideDone, onSideError)
    startSecond(onSideDone, onSideError)
}
