/*
 * Read-only view of a stored event: payload, timing, type codes, upload flags.
 */
package event

/**
 * Event record
 */
interface EventRecord {
    val _id: Long
    val dataType: Int
    val encryptType: Int
    val netType: Int
    val data: String
    val eventTime: Long
    val uploadType: Int
    val isRealTime: Boolean
}
