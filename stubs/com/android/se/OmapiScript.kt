/*
 * Part of the stand-ins for the vendor applet-script executors (com.ralvelor.sems, com.tms.sems):
 * runs the command APDUs of a script against reader "eSE1" through android.se.omapi, on a logical
 * channel to the issuer security domain, and reports 0 when every command answered 9000/61xx,
 * else the first failing status word (1 when the script holds no command or the SE is absent).
 */
package com.android.se

import android.content.Context
import android.se.omapi.SEService
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object OmapiScript {
    private val quotedHex = Regex("\"([0-9A-Fa-f]{8,})\"")
    private val bareHex = Regex("[0-9A-Fa-f]{8,}")

    fun commands(script: String): List<ByteArray> {
        val quoted = quotedHex.findAll(script).map { it.groupValues[1] }.toList()
        val tokens = quoted.ifEmpty { bareHex.findAll(script).map { it.value }.toList() }
        return tokens.filter { it.length % 2 == 0 }.map { CardCrypto.unhex(it) }
    }

    /** Runs on its own thread and calls done with the result; the transcript goes to outFile. */
    fun start(context: Context, script: String, outFile: String?, done: (Int) -> Unit) {
        Thread {
            val log = StringBuilder()
            val result = try { run(context, commands(script), log) } catch (e: Exception) { log.append(e).append('\n'); 1 }
            if (outFile != null) File(context.filesDir, outFile).writeText(log.toString())
            done(result)
        }.start()
    }

    private fun run(context: Context, commands: List<ByteArray>, log: StringBuilder): Int {
        if (commands.isEmpty()) return 1
        val connected = CountDownLatch(1)
        val executor = Executors.newSingleThreadExecutor()
        val service = SEService(context, executor) { connected.countDown() }
        try {
            if (!connected.await(3, TimeUnit.SECONDS) || !service.isConnected) return 1
            val reader = service.readers.firstOrNull { it.name == SecureElementService.READER } ?: return 1
            val session = reader.openSession()
            val channel = session.openLogicalChannel(null) ?: return 1
            try {
                for (c in commands) {
                    val r = channel.transmit(c)
                    log.append(CardCrypto.hex(c)).append(" -> ").append(CardCrypto.hex(r)).append('\n')
                    val sw = if (r.size >= 2) ((r[r.size - 2].toInt() and 0xFF) shl 8) or (r[r.size - 1].toInt() and 0xFF) else 0x6F00
                    if (sw != 0x9000 && sw shr 8 != 0x61) return sw
                }
            } finally {
                channel.close()
                session.close()
            }
            return 0
        } finally {
            service.shutdown()
            executor.shutdown()
        }
    }
}
