package com.oplus.cardigitalkey.torderen.task

/**
 * Enumeration of TORDEREN SDK task types.
 */
enum class TaskType {
    /**
     * Ordinals follow declaration order: SYNC is 0 and ASYNC is 1.
     */
    SYNC,
    
    ASYNC
}
