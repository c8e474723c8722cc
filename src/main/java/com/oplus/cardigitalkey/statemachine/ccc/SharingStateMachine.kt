/*
 * Drives the sharing side of a car key: it builds ProvisionInfo payloads for PIN entry and
 * cancellation from TLV data, tears down a failed share, and manages the polling attached to the
 * current dialog. All methods read and write the shared dialog field: its session supplies the
 * session id, its flow receives results, and its pollingStrategy holds the one active poller.
 * handleErrorCodes stops polling first. In most branches it then deletes the mailbox, marks the
 * sharing record expired and reports a result code to the owner or friend flow, and every path
 * ends by removing the dialog from CarKeySharingDialogManager. The companion reads the trailing
 * error byte from a hex TLV string, and parseAttemptCount reads the first value byte of an attempt
 * TLV.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.os.Looper
import app.carkey.flow.FriendSharingFlow
import app.carkey.flow.OwnerSharingFlow
import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.dkf.task.net.ModifySharingRecordNetTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.DeleteMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.PollingStrategy
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import statemachine.CarKeyStateHandler
import java.util.Locale

/**
 * 分享密钥状态机
 *
 */
open class SharingStateMachine(TAG: String, looper: Looper) : CarKeyStateHandler(TAG, looper) {

    /**
     * Reassignable, and every method below reads it at call time, so replacing it redirects the
     * session id, the flow and the polling to the new dialog.
     */
    var dialog: CarKeySharingDialog = CarKeySharingDialog(DigitalKeySharingSession())

    /**
     * @param entryAttempt entry attempt TLV 的十六进制字符串, 返回其值的第一个字节(无符号)
     */
    fun parseAttemptCount(entryAttempt: String): Int {
        // Parses the hex as a single TLV that starts at offset 0.
        val entryAttemptTlv = TlvElement(ByteUtils.hexToBytes(entryAttempt), 0)
        // Takes only the first value byte, read as unsigned, so a value of 0xFF gives 255 rather
        // than -1. The !! throws if the TLV has no value, and an empty value throws on index 0.
        val attempt = entryAttemptTlv.value!![0].toUByte().toInt()
        Logger2.info(TAG, "attempt: $attempt")
        return attempt
    }
    /**
     * Wraps errorCode in a 7F6C container that holds one 6D element. It returns that as hex inside
     * a ProvisionInfo with the given attempt count and the current session id, and the remaining
     * sharing fields stay null.
     */
    fun generateCancelInfo(attemptCount: Int, errorCode: Int): ProvisionInfo {
        Logger2.debug(TAG, "generateCancelInfo")
        // 7F6C { 6D: errorCode }
        val errorCodeTlv = TlvElement(
            ByteUtils.intsToBytes(0x7F, 0x6C),
            TlvElementList(
                mutableListOf(
                    TlvElement(ByteUtils.intsToBytes(0x6D), ByteUtils.intsToBytes(errorCode))
                )
            )
        )
        Logger2.infoLong(TAG, "error code tlv = ${ByteUtils.toHex(errorCodeTlv.encode())}")


        return ProvisionInfo(
            "digitalwallet.carkey.ccc",
            ProvisionInfo.Content(
                ProvisionInfo.GenericSharingData(
                    ByteUtils.toHex(errorCodeTlv.encode()),
                    attemptCount,
                    dialog.session.sessionId,
                    null,
                    null,
                    null,
                    null
                ),
                null
            )
        )
    }
    /**
     * Builds one TLV under the PIN-entry tag whose value is attemptCount as bytes. The attempt
     * field of GenericSharingData is the constant 6 here, so attemptCount reaches the payload only
     * inside the TLV value.
     */
    fun generatePinEntryRequest(attemptCount: Int): ProvisionInfo {
        Logger2.debug(TAG, "generatePinEntryRequest")
        val pinEntryTlv = TlvElement(
            TlvTags.pinEntryTag(), ByteUtils.intsToBytes(attemptCount)
        )
        Logger2.info(TAG, "pin entry tlv = ${ByteUtils.toHex(pinEntryTlv.encode())}")
        return ProvisionInfo(
            "digitalwallet.carkey.ccc",
            ProvisionInfo.Content(
                ProvisionInfo.GenericSharingData(
                    ByteUtils.toHex(pinEntryTlv.encode()),
                    6,
                    dialog.session.sessionId,
                    null,
                    null,
                    null,
                    null
                ),
                null
            )
        )
    }

    /**
     * 处理错误码, 停止轮询并清除当前无效的共享
     * 4. Owner端取消分享: Friend端flow收到 50019(错误码 0x21) 或 50010
     * 5. Friend端取消分享: Owner端flow收到 50004
     * 其他类型: 意外错误, flow收到 50001
     * 以上情况均删除邮箱并将分享记录标记为过期
     * @param errorCodeType 错误码类型
     * @param errorCode 错误码描述
     */
    fun handleErrorCodes(errorCodeType: Int, errorCode: Int) {
        Logger2.info(TAG, "handleErrorCodes")
        // Because this runs before the when, every path, including the early returns, leaves the
        // dialog with no pollingStrategy.
        stopAllPolling()
        when (errorCodeType) {
            // Type 4 is an owner-side cancel and is acted on only by a friend flow. A null flow,
            // an owner flow or any other flow type just drops the dialog, with no mailbox deletion
            // and no result reported.
            4 -> {
                // Owner端取消分享,清除所有数据状态
                if (dialog.flow == null) {
                    Logger2.error(TAG, "Sharing flow is null")
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                if (dialog.flow is OwnerSharingFlow) {
                    // Owner端不需要处理
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                val friendFlow = dialog.flow as? FriendSharingFlow
                if (friendFlow == null) {
                    Logger2.error(TAG, "Try to get friend sharing flow failed, return")
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                Logger2.error(
                    TAG, "Sharing cancelled by owner, error code: ${
                        ByteUtils.toHex(ByteUtils.intsToBytes(errorCode))
                    }"
                )
                // 0x21 is reported as 50019 and any other code under type 4 as 50010. Both paths
                // first delete the mailbox and mark the record expired.
                if (errorCode == 0x21) {
                    DigitalKeyStatistics.setPostInitCode("CODE_DEVICE_PIN_RETRY_EXCEEDED")
                    // 删除邮箱资源
                    DeleteMailboxTask(dialog).execute()
                    ModifySharingRecordNetTask().execute(
                        dialog.mailboxId, "ADD_EXPIRED", null
                    )
                    friendFlow.onSharingResult(50019, 1)
                }else{
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    // 删除邮箱资源
                    DeleteMailboxTask(dialog).execute()
                    ModifySharingRecordNetTask().execute(
                        dialog.mailboxId, "ADD_EXPIRED", null
                    )
                    friendFlow.onSharingResult(50010, 1)
                }
            }

            // Type 5 mirrors type 4 for a friend-side cancel: only an owner flow gets the mailbox
            // deletion, the expiry mark and result 50004.
            5 -> {
                if (dialog.flow == null) {
                    Logger2.error(TAG, "Sharing flow is null")
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                if (dialog.flow is FriendSharingFlow) {
                    // Friend端不需要处理
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                val ownerFlow = dialog.flow as? OwnerSharingFlow
                if (ownerFlow == null) {
                    Logger2.error(TAG, "Try to get owner sharing flow failed, return")
                    CarKeySharingDialogManager.removeDialog(dialog)
                    return
                }
                Logger2.error(
                    TAG, "Sharing cancelled by friend, error code: ${
                        ByteUtils.toHex(ByteUtils.intsToBytes(errorCode))
                    }"
                )
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_CANCEL")
                // 删除邮箱资源
                DeleteMailboxTask(dialog).execute()
                ModifySharingRecordNetTask().execute(
                    dialog.mailboxId, "ADD_EXPIRED", null
                )
                ownerFlow.onSharingResult(50004, 1)
            }

            else -> {
                // Unknown types still delete the mailbox and mark the record expired. They then
                // report 50001 to whichever flow kind is attached, and a null flow or any other
                // flow type gets no result.
                Logger2.error(TAG, "Unknown error code type, type: $errorCodeType")
                DeleteMailboxTask(dialog).execute()
                ModifySharingRecordNetTask().execute(
                    dialog.mailboxId, "ADD_EXPIRED", null
                )
                if (dialog.flow is OwnerSharingFlow) {
                    (dialog.flow as OwnerSharingFlow).onSharingResult(50001, 1)
                } else if (dialog.flow is FriendSharingFlow) {
                    (dialog.flow as FriendSharingFlow).onSharingResult(50001, 1)
                }
            }
        }
        // Only the paths that did not return early reach this line, so every path removes the
        // dialog exactly once.
        CarKeySharingDialogManager.removeDialog(dialog)
    }
    /**
     * 开启轮训
     * @param pollingEvent
     */
    fun startPolling(pollingEvent: Int) {
        // The dialog holds at most one poller: any existing one is interrupted and cleared before
        // a new PollingStrategy for pollingEvent is created and started.
        Logger2.info(TAG, "start polling for $pollingEvent")
        // 先停止之前的轮询
        if (dialog.pollingStrategy != null) {
            Logger2.error(TAG, "stop former polling first")
            dialog.pollingStrategy!!.interruptPolling()
            dialog.pollingStrategy = null
        }
        // 开启新的轮询
        dialog.pollingStrategy = PollingStrategy(dialog, pollingEvent, this)
        dialog.pollingStrategy!!.startPolling()
    }

    /**
     * 停止所有轮询
     */
    fun stopAllPolling() {
        // With no poller attached, the safe call skips the interrupt and the field simply stays
        // null.
        Logger2.info(TAG, "stop all polling")
        // 停止轮询
        dialog.pollingStrategy?.interruptPolling()
        dialog.pollingStrategy = null
    }

    /**
     * Because the companion is named ErrorCodeResolver, callers can reach parseErrorCode through
     * either SharingStateMachine or that name.
     */
    companion object ErrorCodeResolver {
        private const val TAG = "SharingStateMachine"

        fun parseErrorCode(sharingData: String): Int {
            val upperCaseTlv = sharingData.uppercase(Locale.getDefault())
            var errorCode = ""
            // Only input that starts with 7F6C and contains 6D anywhere counts as an error TLV,
            // and the code is its last two hex characters, a one-byte value. For example,
            // 7F6C036D0121 gives 21, which is 33.
            if (upperCaseTlv.startsWith("7F6C") && upperCaseTlv.contains("6D")) {
                errorCode = upperCaseTlv.substring(sharingData.length - 2)
                Logger2.error(
                    TAG,
                    "error code: $errorCode, error code int: " + ByteUtils.bytesToUnsignedInt(ByteUtils.hexToBytes(errorCode))
                )
            }
            return ByteUtils.bytesToUnsignedInt(ByteUtils.hexToBytes(errorCode))
        }
    }
}
