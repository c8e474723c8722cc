package message

/**
 * One CCC BLE message: a message header byte (0 framework, 1 SE, 2 UWB ranging, 3 DK event
 * notification, 4 vehicle OEM app, 5 supplementary service), a payload header byte (the message
 * id), a big-endian 16-bit length and the data.
 */
class CarKeyMessageFormat(
    val messageHeader: Byte,
    val payloadHeader: Byte,
    val length: Short,
    val data: ByteArray
) {
    /** Set by the link that received the message, when it knows the key. */
    var keyId: ByteArray? = null

    val type: Byte get() = messageHeader
    val header: Byte get() = messageHeader
    val messageType: Byte get() = messageHeader
    val command: Byte get() = payloadHeader
    val payload: Byte get() = payloadHeader
    val messageId: Byte get() = payloadHeader
    val sessionData: ByteArray get() = data

    class Builder {
        private var messageHeader: Byte = 0
        private var payloadHeader: Byte = 0
        private var length: Short? = null
        private var data: ByteArray = ByteArray(0)

        fun messageHeader(value: Byte) = apply { messageHeader = value }
        fun payloadHeader(value: Byte) = apply { payloadHeader = value }
        fun length(value: Short) = apply { length = value }
        fun data(value: ByteArray) = apply { data = value }

        /** With no length given, the length is the data size. */
        fun build() = CarKeyMessageFormat(messageHeader, payloadHeader, length ?: data.size.toShort(), data)
    }

    companion object {
        /** DK event notification: message header 3, payload header 17, class byte then data. */
        private const val EVENT_NOTIFICATION: Byte = 3
        private const val EVENT_NOTIFICATION_ID: Byte = 17
        /** Payload header of an APDU response (the request is 11). */
        private const val APDU_RESPONSE_ID: Byte = 12

        /** Null when the bytes hold no header or fewer data bytes than the length says. */
        @JvmStatic
        fun parse(bytes: ByteArray?): CarKeyMessageFormat? {
            if (bytes == null || bytes.size < 4) return null
            val length = (((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF))
            if (bytes.size < 4 + length) return null
            return CarKeyMessageFormat(bytes[0], bytes[1], length.toShort(), bytes.copyOfRange(4, 4 + length))
        }

        @JvmStatic
        fun classToByteArray(format: CarKeyMessageFormat): ByteArray {
            val length = format.length.toInt() and 0xFFFF
            return byteArrayOf(
                format.messageHeader, format.payloadHeader, (length shr 8).toByte(), length.toByte()
            ) + format.data
        }

        @JvmStatic
        fun frame(messageHeader: Byte, payloadHeader: Byte, data: ByteArray?): ByteArray =
            classToByteArray(Builder().messageHeader(messageHeader).payloadHeader(payloadHeader)
                .data(data ?: ByteArray(0)).build())

        /** A DK event notification of the given class carrying data. */
        @JvmStatic
        fun buildMessage(eventClass: Byte, data: ByteArray?): ByteArray =
            frame(EVENT_NOTIFICATION, EVENT_NOTIFICATION_ID, byteArrayOf(eventClass) + (data ?: ByteArray(0)))

        /** An APDU response under the given message header (0 framework, 1 SE). */
        @JvmStatic
        fun encode(data: ByteArray?, messageHeader: Int): ByteArray =
            frame(messageHeader.toByte(), APDU_RESPONSE_ID, data)
    }
}
