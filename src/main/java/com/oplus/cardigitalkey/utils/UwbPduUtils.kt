package com.oplus.cardigitalkey.utils

/**
 * Data sizes of the UWB ranging service PDUs (message header 2) the phone accepts from the car:
 * a PDU of any other size is rejected before it is handled.
 */
object UwbPduUtils {
    /** Ranging start / sync: session id (4), start time (4), STS index (4), hop mode (1), slot (2), random (1). */
    private const val RANGING_START_SIZE = 16
    /** Ranging session request: the start fields plus protocol and config ids (2). */
    private const val UWB_RANGING_RS_RQ_SIZE = 18
    /** Ranging poll: session id (4). */
    private const val RANGING_POLL_SIZE = 4
    /** Ranging data: session id (4), distance (2), quality (1). */
    private const val RANGING_DATA_SIZE = 7

    fun getRangingStartSize() = RANGING_START_SIZE

    fun getUwbRangingRsRqSize() = UWB_RANGING_RS_RQ_SIZE

    fun getRangingPollSize() = RANGING_POLL_SIZE

    fun getRangingDataSize() = RANGING_DATA_SIZE
}
