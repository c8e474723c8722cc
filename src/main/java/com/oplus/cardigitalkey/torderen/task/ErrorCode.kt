package com.oplus.cardigitalkey.torderen.task

/**
 * Marks an Int that holds one of the result codes of this API (0, -1, 200xx, 201xx, 300xx, 31001;
 * see the message table in DigitalKeyCallbacks.kt).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class ErrorCode
