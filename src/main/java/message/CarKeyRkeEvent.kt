package message

/**
 * The data of a DK event notification: a category (class) byte followed by the sub-event data.
 * Category 1 is command status, 4 vehicle status change, 5 an RKE request from the phone.
 */
class CarKeyRkeEvent(val category: Byte, val subCode: ByteArray) {

    class Builder {
        private var category: Byte = 0
        private var subCode: ByteArray = ByteArray(0)

        fun tag(value: Byte) = apply { category = value }
        fun value(value: ByteArray) = apply { subCode = value }
        fun build() = CarKeyRkeEvent(category, subCode)
    }

    companion object {
        /** Null for empty data. */
        @JvmStatic
        fun parse(data: ByteArray?): CarKeyRkeEvent? {
            if (data == null || data.isEmpty()) return null
            return CarKeyRkeEvent(data[0], data.copyOfRange(1, data.size))
        }

        @JvmStatic
        fun classToByteArray(event: CarKeyRkeEvent): ByteArray = byteArrayOf(event.category) + event.subCode
    }
}
