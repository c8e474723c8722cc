/*
 * Declares what a digital key backend must offer: signature and MAC checks, key-info and CSR
 * building, personalisation, state and certificate checks, APDU exchange, and AES-keyed encryption
 * and decryption. Every method suspends except verifySignature and readFileSlice, so most callers
 * need a coroutine. Checked exceptions are declared with @Throws so that Java callers see them.
 */
package com.oplus.cardigitalkey.dkf.storage2

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.task.ApiException
import oma.RkeOmaTask
import org.bouncycastle.operator.OperatorCreationException
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.CertificateException

/**
 * Implementations are picked per OperateType through TorderenDigitalKeyRepoFactory.
 */
interface TorderenDigitalKeyRepo {
    // 校验签名
    @Throws(ApiException::class)
    fun verifySignature(data: ByteArray, sigLen: Int, signature: ByteArray): Boolean
    /**
     * This declares ApiException, so a failure may surface as an exception rather than as false.
     */
    @Throws(ApiException::class)
    suspend fun verifyMac(data: ByteArray): Boolean

    /**
     * The result is an RkeOmaTask.RkeResult, not a Boolean; null when the applet gives none.
     */
    @Throws(CloneNotSupportedException::class)
    suspend fun buildKeyInfo(applicationType: ByteArray, ownerDkCert: ByteArray, randomA: ByteArray): RkeOmaTask.RkeResult?

    // 读取文件片段
    @Throws(ApiException::class)
    fun readFileSlice(fileData: ByteArray, offset: Int, length: Int): ByteArray

    /**
     * The ephemeral key comes in as a PrivateKey object while the other inputs are raw bytes, and
     * the declared CertificateException lets certificate failures escape as exceptions.
     */
    @Throws(CloneNotSupportedException::class, CertificateException::class)
    suspend fun personalizeKey(
        data: ByteArray,          // 原始数据
        header: ByteArray,        // 数据头
        certChain: ByteArray,     // 证书链
        vehicleData: ByteArray,   // 车辆数据
        sessionData: ByteArray,   // 会话数据
        temporaryKey: PrivateKey, // 临时密钥
        configABlob: ByteArray,   // 配置A
        configBBlob: ByteArray    // 配置B
    ): Boolean
    // CSR构建
    @Throws(CloneNotSupportedException::class, OperatorCreationException::class)
    suspend fun generateCsr(data: ByteArray, header: ByteArray, certChain: String, vehicleData: ByteArray, keySemantics: Int, keyPair: KeyPair): String


    /**
     * These state checks each take one byte array and answer with a Boolean, with no checked
     * exceptions declared.
     */
    suspend fun checkCardState(data: ByteArray): Boolean
    suspend fun isLocked(data: ByteArray): Boolean
    suspend fun verifyStatus(data: ByteArray): Boolean
    suspend fun verifyAuth(data: ByteArray): Boolean

    // 验证车辆证书
    @Throws(CloneNotSupportedException::class, CertificateException::class)
    suspend fun verifyVehicleCert(oemCaCert: ByteArray, oemAuthCert: ByteArray, businessCert: ByteArray, ownerData: ByteArray, signature: ByteArray, challenge: ByteArray, extraData: ByteArray): Boolean
    /**
     * Like the state checks above, this takes one array and returns a Boolean.
     */
    suspend fun verifyResponse(data: ByteArray): Boolean
    suspend fun validateKey(data: ByteArray): Boolean

    /**
     * data may be null; the response is never null (an empty array when there is nothing).
     */
    suspend fun sendApdu(applet: Apdu, data: ByteArray?): ByteArray
    /**
     * These variants share sendApdu's shape: an Apdu target plus optional data, returning raw
     * bytes, so the caller picks the channel by method name.
     */
    suspend fun sendRawApdu(applet: Apdu, data: ByteArray?): ByteArray
    suspend fun sendSecureApdu(applet: Apdu, data: ByteArray?): ByteArray
    suspend fun sendEncryptedApdu(applet: Apdu, data: ByteArray?): ByteArray
    suspend fun sendManagedApdu(applet: Apdu, data: ByteArray?): ByteArray

    // 数据解密
    suspend fun decryptData(data: ByteArray, aesKey: ByteArray): ByteArray?
    // 数据加密
    suspend fun encryptData(data: ByteArray, aesKey: ByteArray): ByteArray?

    // 下载文件
    suspend fun downloadCert(url: String, path: String): ByteArray {
        // This default ignores url and path, so an implementation that does not override it
        // returns an empty array.
        return ByteArray(0)
    }
}
