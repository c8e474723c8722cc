/*
 * Builds the outgoing CarKeyMessageFormat messages for remote-key commands. Every public builder
 * ends in the private buildApdu, which stores two header bytes, the payload and its length in the
 * message. Five builders first nest TLV objects under a two-byte outer tag and route them through
 * wrapTlvCommand, which packs them as a tag-0x05 CarKeyRkeEvent. buildSignedCommand instead sends
 * its TLV directly, with different header bytes. The companion also offers a feature check, a
 * multi-WCC check and a SHA-256 helper.
 */
package com.oplus.cardigitalkey.utils

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.coreapp.appfeature.AppFeatureProviderUtils
import message.CarKeyMessageFormat
import message.CarKeyRkeEvent
import java.security.MessageDigest

internal class CardApduBuilder {
    companion object {
        /**
         * Sends one byte as a tag-0x01 CarKeyRkeEvent, with the same 0x03/0x11 header bytes that
         * wrapTlvCommand uses.
         */
        fun buildSingleByteCommand(value: Byte): CarKeyMessageFormat {
            val data = CarKeyRkeEvent.Builder()
                .tag(0x01)
                .value(byteArrayOf(value))
                .build()

            return buildApdu(
                0x03,
                0x11,
                CarKeyRkeEvent.classToByteArray(data)
            )
        }

        /**
         * Copies tags 0x41, 0x92, 0x5D and 0x9E from the incoming tlvObject and adds the caller's
         * data under 0x58. Under 0x93 it puts one of two fixed 4-byte values, chosen by useAlt.
         * All of these sit inside 0x7F2D. Unlike the other builders, it skips the CarKeyRkeEvent
         * wrapper and uses header bytes 0x05/0x15.
         */
        fun buildSignedCommand(
            tlvObject: TLVObject,
            arbitraryData: ByteArray,
            useAlt: Boolean
        ): CarKeyMessageFormat {
            val result = TLV.createObjectFrom(
                0x7F2D to
                        TLV.createObjectFrom(
                            0x41 to tlvObject[0x41],
                            0x92 to tlvObject[0x92],
                            0x5D to tlvObject[0x5D],
                            0x58 to TLV.createValue(arbitraryData),
                            0x93 to
                                    if (useAlt)
                                        TLV.createNumberValue(0xD074DA4F, 4)
                                    else
                                        TLV.createNumberValue(0xFC6F4C17, 4),
                            0x9E to tlvObject[0x9E]
                        )
            )

            return buildApdu(
                0x05,
                0x15,
                result.asByteArray()
            )
        }

        /**
         * Serializes the TLV and wraps it as a tag-0x05 CarKeyRkeEvent. This is the shared exit
         * for every TLV builder below it.
         */
        fun wrapTlvCommand(tlvObject: TLVObject): CarKeyMessageFormat {
            val clsData = CarKeyRkeEvent.Builder()
                .tag(0x05)
                .value(tlvObject.asByteArray())
                .build()

            return buildApdu(
                0x03,
                0x11,
                CarKeyRkeEvent.classToByteArray(clsData)
            )
        }

        fun buildArbitraryDataCommand(
            functionId: Int,
            param1: Int,
            arbitraryData: ByteArray
        ): CarKeyMessageFormat {

            // Under 0x7F76 this holds functionId with width 2, param1 with width 1, and the raw
            // data under 0x88. buildFunctionParamCommand and buildIdCommand use the same 0x80/0x81
            // layout, differing only in outer tag (0x7F70, 0x7F77) and in lacking the 0x88 item.
            val inner = TLV.createObjectFrom(
                0x7F76 to
                        TLV.createObjectFrom(
                            0x80 to TLV.createNumberValue(functionId, 2),
                            0x81 to TLV.createNumberValue(param1, 1),
                            0x88 to TLV.createValue(arbitraryData)
                        )
            )

            return wrapTlvCommand(inner)
        }

        fun buildRkeSubscriptionRequest(
            functionIds: Collection<Pair<Int, Int>>,
            withPreElem: Boolean
        ): CarKeyMessageFormat {
            val list = TLV.createObject()

            // Each pair becomes a 0x84/0x85 object, set under tag 0x30 of list. With an empty
            // collection, list holds at most the 0x86 tag.
            for (p in functionIds) {
                val entry = TLV.createObjectFrom(
                    0x84 to TLV.createNumberValue(p.first, 2),
                    0x85 to TLV.createNumberValue(p.second, 2)
                )
                list[0x30] = entry
            }

            // Here 0x86 is added after the entries, whereas buildFunctionIdsCommand adds it before
            // them.
            if (withPreElem) {
                list.tag(0x86)
            }

            return wrapTlvCommand(TLV.createObjectFrom(0x7F73 to list))
        }

        fun buildFunctionIdsCommand(
            withPreElem: Boolean,
            functionIds: IntArray
        ): CarKeyMessageFormat {

            val list = TLV.createObject()

            if (withPreElem) {
                list.tag(0x86)
            }

            // An empty array leaves out the 0x30 element entirely, so the 0x7F74 object is either
            // empty or carries only 0x86.
            if (functionIds.isNotEmpty()) {
                val seq = TLV.createObject()
                // Each id is added to seq through efficient, with tag 0x80 and width 2.
                for (id in functionIds) seq.efficient(0x80, id, 2)
                list[0x30] = seq
            }

            return wrapTlvCommand(TLV.createObjectFrom(0x7F74 to list))
        }

        fun buildFunctionParamCommand(functionId: Int, param1: Int): CarKeyMessageFormat {
            val tlv = TLV.createObjectFrom(
                0x7F70 to
                        TLV.createObjectFrom(
                            0x80 to TLV.createNumberValue(functionId, 2),
                            0x81 to TLV.createNumberValue(param1, 1)
                        )
            )

            return wrapTlvCommand(tlv)
        }


        fun buildIdCommand(id: Int, param1: Int): CarKeyMessageFormat {
            val tlv = TLV.createObjectFrom(
                0x7F77 to
                        TLV.createObjectFrom(
                            0x80 to TLV.createNumberValue(id, 2),
                            0x81 to TLV.createNumberValue(param1, 1)
                        )
            )

            return wrapTlvCommand(tlv)
        }

        /**
         * cla goes to messageHeader and ins to payloadHeader. The length is data.size cast to
         * Short, so a payload above 32767 bytes wraps to a negative length.
         */
        private fun buildApdu(cla: Byte, ins: Byte, data: ByteArray): CarKeyMessageFormat {
            return CarKeyMessageFormat.Builder()
                .messageHeader(cla)
                .payloadHeader(ins)
                .length(data.size.toShort())
                .data(data)
                .build()
        }

        /**
         * Reads through the content resolver of AppUtil's app context, so that context must
         * already be available when this is called.
         */
        fun isAvailable(): Boolean {
            return AppFeatureProviderUtils.b(
                AppUtil.getAppContext().contentResolver,
                "os.carlink.ccc.rke",
                false
            )
        }

        /**
         * The vehicle's other wireless capabilities (BLE, UWB) are only used when the phone derives
         * the BLE keys; otherwise the key stays on WCC1.
         */
        fun isMultiWccSupported(): Boolean = ConfigUtil.isKbleEnabled()

        /** SHA-256 over the parts in order; the joined parts when no digest is available. */
        fun sha256Of(vararg parts: ByteArray): ByteArray {
            // fold copies the accumulated array for each part. With no parts the input is empty,
            // and the result is the SHA-256 of zero bytes.
            val bytes = parts.fold(ByteArray(0)) { acc, part -> acc + part }
            return try {
                // JCA algorithm names are case-insensitive, so the lower-case "sha-256" selects
                // SHA-256.
                val digest = MessageDigest.getInstance("sha-256")
                digest.digest(bytes)
            } catch (e: Exception) {
                bytes
            }
        }
    }
}
