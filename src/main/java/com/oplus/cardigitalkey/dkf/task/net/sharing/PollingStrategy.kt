/*
 * Polls a sharing dialog's mailbox on one background thread and reports the outcome to a
 * SharingStateMachine. Polling stops when the wanted data or a terminal status arrives, when
 * retries run out, or when the sleep schedule is used up. The constructor builds the thread but
 * doesn't start it. startPolling starts it, and interruptPolling may stop it from another thread.
 * The loop stores its outcome in mPollingResult and ends by calling onPollingEnd on the polling
 * thread, which maps that result to a state machine event, while mInterrupted and the lock on this
 * keep an interrupted run from dispatching anything.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.statemachine.ccc.SharingStateMachine
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Polling strategy
 *
 * Polls the sharing mailbox on a background thread and reports the outcome to the [SharingStateMachine].
 */
class PollingStrategy(dialog: CarKeySharingDialog, dataType: Int, stateMachine: SharingStateMachine) {

    // specifies you are getting signing request or import request data
    var mDataType: Int
    var mDialog: CarKeySharingDialog
    /**
     * Counts null reads since the start or since the network was last seen as down; reaching
     * RETRY_TIMES ends polling.
     */
    var mRetryTimes: Int
    private var mPollingThread: Thread
    var mStateMachine: SharingStateMachine
    // anything but signing request / import request
    var mErrorCodeType: Int
    /**
     * Parsed from the payload when a type 4 or 5 reply arrives; otherwise it keeps its 0xff
     * starting value.
     */
    var mErrorCode: Int
    /**
     * Attempt count parsed from a type 6 reply while waiting for type 3 data, and sent as the
     * event argument for PIN_WRONG.
     */
    var mEntryAttempts: Int
    /**
     * Written by the polling thread and read by onPollingEnd; DUMMY means no event is dispatched.
     */
    var mPollingResult: Int
    /**
     * Set only by interruptPolling, under the lock, so onPollingEnd discards any result the thread
     * found after the interrupt.
     */
    private var mInterrupted = false

    init {
        Logger2.debug(TAG, "polling strategy init")
        mDialog = dialog
        mDataType = dataType
        mPollingResult = PollingResult.DUMMY
        mRetryTimes = 0
        mErrorCodeType = 0
        mErrorCode = 0xff
        mEntryAttempts = 0
        mStateMachine = stateMachine
        mPollingThread = object : Thread() {
            override fun run() {
                var i: Int
                mRetryTimes = 0
                i = 0
                // Each pass reads once and then sleeps for the next schedule entry, so the
                // schedule length bounds the number of reads; dataType must be a key of SLEEP_MAP
                // (2 or 3) or the !! throws on the polling thread.
                while (i < SLEEP_MAP[dataType]!!.size) {
                    if (currentThread().isInterrupted) {
                        break
                    }
                    // Checked before the read: with RETRY_TIMES at 2, null reads on passes 0 and 1
                    // make pass 2 stop without a third read, reported as MAILBOX_DELETED.
                    if (mRetryTimes >= RETRY_TIMES) {
                        Logger2.error(TAG, "retry but still null, stop polling")
                        mPollingResult = PollingResult.MAILBOX_DELETED
                        break
                    }

                    // sync retryTimes with network status
                    if (!CarDigitalKeyService.hasNetworkConnection()) {
                        // Cleared before each offline read, so offline failures go 0 to 1 and back
                        // to 0 and never reach the limit.
                        mRetryTimes = 0
                    }

                    val readSecureContentFromMailboxTask =
                        ReadSecureContentFromMailboxTask(mDialog)
                    val provisionInfoNetworkResponse = readSecureContentFromMailboxTask.execute()
                    // A null body with code 0x191 ends polling as not authorized; onPollingEnd has
                    // no branch for MAILBOX_NOT_AUTHORIZED, so no event is sent.
                    if (provisionInfoNetworkResponse.data == null && provisionInfoNetworkResponse.resultCode == 0x191) {
                        Logger2.error(TAG, "poll result unauthorized")
                        mPollingResult = PollingResult.MAILBOX_NOT_AUTHORIZED
                        break
                    } else if (provisionInfoNetworkResponse.data == null && provisionInfoNetworkResponse.resultCode == 0x194) {
                        Logger2.error(TAG, "read result mailbox deleted")
                        mPollingResult = PollingResult.MAILBOX_DELETED
                        break
                    } else if (provisionInfoNetworkResponse.data == null) {
                        Logger2.error(TAG, "read secure content result null")
                        mRetryTimes++
                    } else {
                        val pInfo = provisionInfoNetworkResponse.data!!
                        val type = pInfo.content.genericSharingData.sharingDataType
                        Logger2.info(TAG, "polling ongoing, data type: $type")

                        // Types 4 and 5 end polling whatever dataType is. Type 6 only matters when
                        // waiting for 3, and type 7 counts as success when waiting for 2. Any
                        // other type that isn't dataType keeps the loop polling.
                        if (type == 4 || type == 5) {
                            mErrorCodeType = type
                            mErrorCode = SharingStateMachine.parseErrorCode(pInfo.content.genericSharingData.sharingData)
                            mPollingResult = PollingResult.MAILBOX_ERROR
                            break
                        } else if (dataType == 3 && type == 6) {
                            mPollingResult = PollingResult.PIN_WRONG
                            mEntryAttempts = mStateMachine.parseAttemptCount(pInfo.content.genericSharingData.sharingData)
                            break
                        } else if (dataType == 2 && type == 7) {
                            mPollingResult = PollingResult.SUCCESSFULLY_FETCHED
                            break
                        } else if (type == dataType) { // the actual desired data
                            mPollingResult = PollingResult.SUCCESSFULLY_FETCHED
                            break
                        }
                    }

                    try {
                        Logger2.info(TAG, "polling times: $i, sleep milis: " + SLEEP_MAP[dataType]!![i])
                        // An interrupt during the sleep lands in the catch and breaks with i
                        // unchanged, since i only advances after a full sleep.
                        sleep(SLEEP_MAP[dataType]!![i])
                        i++
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        break
                    }

                }
                // i reaches the size only after every schedule entry was slept through; each early
                // break leaves i below it, so a result set inside the loop isn't overwritten.
                if (i >= SLEEP_MAP[dataType]!!.size) {
                    Logger2.error(TAG, "retry until mailbox expired, but still no updated data")
                    mPollingResult = PollingResult.MAILBOX_DELETED
                }
                onPollingEnd()
            }
        }
    }

    fun startPolling() {
        Logger2.info(TAG, "polling start")
        // A Thread can be started once, so a second call on the same instance throws
        // IllegalThreadStateException.
        mPollingThread.start()
    }

    fun interruptPolling() {
        Logger2.info(TAG, "polling interrupt")
        // This block sets the flag and DUMMY under the same lock onPollingEnd takes, so a run that
        // ends after it dispatches nothing, even if it already found a result.
        synchronized(this) {
            mInterrupted = true
            mPollingResult = PollingResult.DUMMY
        }
        mPollingThread.interrupt()
        mRetryTimes = 0
    }

    /**
     * Runs as the polling thread's last step. Most results pass the data type, MAILBOX_ERROR
     * passes the error type and code, and PIN_WRONG passes the attempt count.
     */
    fun onPollingEnd() {
        synchronized(this) {
            if (mInterrupted) {
                mPollingResult = PollingResult.DUMMY
            }
        }
        Logger2.info(TAG, "on polling end mPollingResult = $mPollingResult")
        when (mPollingResult) {
            PollingResult.SUCCESSFULLY_FETCHED -> mStateMachine.dispatchEvent(4202, mDataType)
            PollingResult.MAILBOX_DELETED -> mStateMachine.dispatchEvent(4204, mDataType)
            PollingResult.MAILBOX_ERROR -> mStateMachine.dispatchErrorEvent(4206, mErrorCodeType, mErrorCode)
            PollingResult.DUMMY -> {
            }
            PollingResult.NETWORK_ERROR -> mStateMachine.dispatchEvent(4207, mDataType)
            PollingResult.PIN_WRONG -> mStateMachine.dispatchEvent(4209, mEntryAttempts)
            else -> {
            }
        }
    }


    companion object {
        private const val TAG = "PollingStrategy"
        private const val DBG = false

        private const val RETRY_TIMES = 2
        private val SLEEP_MAP: HashMap<Int, LongArray>

        private val SLEEP_TABLE_SIGNING_REQUEST: LongArray
        private val SLEEP_TABLE_IMPORT_REQUEST: LongArray

        init {
            // Signing request schedule: 18 waits of 10000 ms, then 3450 waits of 25000 ms, 3468
            // entries and 86430 s of sleep in all.
            val tmp1 = LongArray(18)
            run {
                var i = 0
                while (i < 3 * 6) {
                    tmp1[i] = 10000
                    i++
                }
            }
            val tmp2 = LongArray(3450)
            var i = 3 * 6
            // i runs from 18 to 3467 and the index is shifted back by 18, so tmp2 fills from 0 to
            // 3449.
            while (i < tmp1.size + tmp2.size) {
                tmp2[i - 3 * 6] = 25000
                i++
            }
            SLEEP_TABLE_SIGNING_REQUEST = tmp1 + tmp2

            // Import request schedule: 25 waits of 3000 ms, at most 75 s of sleep.
            SLEEP_TABLE_IMPORT_REQUEST = LongArray(5 * 5)
            run {
                var i = 0
                while (i < 5 * 5) {
                    SLEEP_TABLE_IMPORT_REQUEST[i] = 3000
                    i++
                }
            }


            // keyed by the requested sharing data type
            SLEEP_MAP = hashMapOf(
                2 to SLEEP_TABLE_SIGNING_REQUEST,
                3 to SLEEP_TABLE_IMPORT_REQUEST)
        }

        /**
         * Int codes held in mPollingResult; DUMMY is both the starting value and the outcome of an
         * interrupted run.
         */
        object PollingResult {
            const val DUMMY = 0
            const val MAILBOX_DELETED = 1
            const val MAILBOX_NOT_AUTHORIZED = 2
            const val SUCCESSFULLY_FETCHED = 3
            const val MAILBOX_ERROR = 4
            const val NETWORK_ERROR = 5
            const val PIN_WRONG = 6
        }
    }

}
