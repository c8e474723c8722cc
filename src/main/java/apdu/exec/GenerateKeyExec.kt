/*
 * Builds a command body from the bytes of intsToBytes(0x50, 20), then keyId, then extraData when
 * it is not null, and sends it with instruction 0x7E. A copy of the full reply is returned, with
 * status 0 for a trailing 90 00 and 1 otherwise.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags

internal class GenerateKeyExec: DkaExecutor {
    private var keyId: ByteArray
    private var extraData: ByteArray?

    constructor(channel: Channel?, keyId: ByteArray, extraData: ByteArray?, session: Scp03Sender?) : super(session, channel) {
        this.keyId = keyId
        this.extraData = extraData
    }

    override fun execute(): ExecuteResult {
        var data = ByteUtils.intsToBytes(0x50, 20) + keyId
        // extraData is appended only when present; a null value leaves the body as prefix plus
        // keyId.
        if (null != extraData) {
            data += extraData!!
        }

        val resp = transmit2(TlvTags.cla, 0x7E.toByte(), 0, 0,
            data, null, true)
        val lenResp = resp.size
        val ret: Int
        // Unlike some other executors here, the status word stays in the returned bytes on both
        // paths.
        if (lenResp > 1 && resp[lenResp - 2] == 0x90.toByte() && resp[lenResp - 1] == 0x00.toByte()) {
            ret = 0
            return ExecuteResult(resp.copyOf(), ret)
        } else {
            ret = 1
            return ExecuteResult(resp.copyOf(), ret)
        }
    }
}
