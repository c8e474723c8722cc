/*
 * Produces a signature over caller data by wrapping it in a TLV element with tag 0x56. It then has
 * an applet-backed repository encrypt the encoded bytes with the given key. The repository is
 * created once per task instance, on the first doExecute call, and is reused after that.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

/**
 * 请求数字签名任务
 */
internal class RequestSignatureTask(
    private val keyId: ByteArray, private val data: ByteArray, callback: ResultCallback<ByteArray>
) : AbstractTORDERENCallbackTask<ByteArray>(callback) {

    /**
     * Built on first use from the application context, not from the Context passed to doExecute.
     */
    private val digitalKeyRepo by lazy {
        val context = AppUtil.getAppContext()
        TorderenDigitalKeyRepoFactory.createRepo(context, OperateType.APPLET)
    }

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo): ByteArray {
        // data becomes the TLV value, and encode() serializes the tag, length and value into the
        // bytes that are encrypted.
        val tlvData = TlvElement(byteArrayOf(0x56), data)
        // A null result from encryptData throws NullPointerException here, so the task never
        // returns null.
        return digitalKeyRepo.encryptData(keyId, tlvData.encode())!!
    }
}
