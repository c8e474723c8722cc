/*
 * Defines the tables for an APDU state machine. Two step lists, primary and secondary, give each
 * state its next state on success, its next state on failure and a retry count. A shared list
 * holds processors for states 0 to 6, and fromByte turns a command byte into one of those states,
 * or into 12. The getters return the shared lists themselves.
 */
package com.oplus.cardigitalkey.dkf.manager

import com.oplus.cardigitalkey.dkf.processor.ApduProcessor
import com.oplus.cardigitalkey.dkf.processor.GetDataProcessor
import com.oplus.cardigitalkey.dkf.processor.GetResponseProcessor
import com.oplus.cardigitalkey.dkf.processor.OpControlFlowProcessor
import com.oplus.cardigitalkey.dkf.processor.SelectProcessor
import com.oplus.cardigitalkey.dkf.processor.TelnozaRequestProcessor
import com.oplus.cardigitalkey.dkf.processor.TelnozaVerifyProcessor
import com.oplus.cardigitalkey.dkf.processor.WriteDataProcessor

/**
 * A step whose successState equals its own id, such as 0 → 0, stays in that state on success.
 * Every step with retryCount -1 goes to 12 on both success and failure.
 */
internal class ProcessStep(private val stateId: Int, val successState: Int, val failureState: Int, val retryCount: Int) {

    companion object {

        // Each step: state id, success state, failure state, retry count; state 12 ends the process.
        private val primaryStates = listOf(
            ProcessStep(0, 0, 12, 2),
            ProcessStep(1, 1, 12, 3),
            ProcessStep(2, 2, 12, 4),
            ProcessStep(3, 3, 12, 4),
            ProcessStep(4, 12, 12, -1),
            ProcessStep(5, 12, 12, -1),
            ProcessStep(6, 6, 12, 6),
            ProcessStep(7, 12, 12, -1),
            ProcessStep(8, 12, 9, 6),
            ProcessStep(9, 12, 12, 6)
        )

        /**
         * Differs from primary only in states 1 to 5: states 1 and 2 end after one pass, state 3
         * allows 5 retries, and states 4 and 5 repeat with 3 retries. In both tables state 8 fails
         * over to 9 instead of ending.
         */
        private val secondaryStates = listOf(
            ProcessStep(0, 0, 12, 2),
            ProcessStep(1, 12, 12, -1),
            ProcessStep(2, 12, 12, -1),
            ProcessStep(3, 3, 12, 5),
            ProcessStep(4, 4, 12, 3),
            ProcessStep(5, 5, 12, 3),
            ProcessStep(6, 6, 12, 6),
            ProcessStep(7, 12, 12, -1),
            ProcessStep(8, 12, 9, 6),
            ProcessStep(9, 12, 12, 6)
        )

        /**
         * Each processor's constructor argument equals its list position and a state from
         * fromByte. States 7 to 9 have steps but no processor here.
         */
        private val processors = listOf(
            SelectProcessor(0),
            TelnozaRequestProcessor(1),
            TelnozaVerifyProcessor(2),
            WriteDataProcessor(3),
            GetDataProcessor(4),
            GetResponseProcessor(5),
            OpControlFlowProcessor(6)
        )

        fun getPrimaryStates(): List<ProcessStep> {
            return primaryStates
        }

        fun getSecondaryStates(): List<ProcessStep> {
            return secondaryStates
        }

        fun getProcessors(): List<ApduProcessor> {
            return processors
        }

        // Maps a command byte to its state; unknown bytes end the process.
        fun fromByte(curState: Byte): Int {
            // Kotlin's Byte is signed, so bytes above 127 are written as negatives; for example,
            // (-92).toByte() matches unsigned 164.
            return when (curState) {
                (-92).toByte() -> 0
                48.toByte() -> 1
                50.toByte() -> 2
                (-44).toByte() -> 3
                (-54).toByte() -> 4
                (-64).toByte() -> 5
                60.toByte() -> 6
                else -> 12
            }
        }
    }
}
