/*
 * Defines the base for command handlers. Each handler turns a command byte array for a
 * CarKeyEndpoint into an ApduResponse, which pairs optional response bytes with an integer result
 * code and compares by content.
 */
package com.oplus.cardigitalkey.dkf.processor

import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import java.util.Arrays
import java.util.Objects

abstract class ApduProcessor(private val kind: Int) {

  abstract fun process(endPoint: CarKeyEndpoint, data: ByteArray): ApduResponse

  fun buildDefaultResponse(endPoint: CarKeyEndpoint, type: String, data: ByteArray?): ApduResponse {
    return buildResponse(endPoint, type, data, 3)
  }

  fun buildResponse(endPoint: CarKeyEndpoint, type: String, data: ByteArray?, update: Int?): ApduResponse {
    return ApduResponse(data, update)
  }

  class ApduResponse(data: ByteArray?, result: Int?) {
    var data: ByteArray?
      private set
    var result: Int?
      private set

    init {
      this.data = data
      this.result = result
    }

    override
    fun equals(obj: Any?): Boolean {
      if (this === obj) {
        return true
      }
      if (obj !is ApduResponse) {
        return false
      }
      // Arrays.equals and Arrays.hashCode work on the contents of data, so two responses holding
      // equal bytes and results are equal and hash alike. A null result contributes
      // Objects.hash(null), which is 31.
      return (result == obj.result) && Arrays.equals(data, obj.data)
    }

    override
    fun hashCode(): Int {
      var hashCode = Objects.hash(result)
      hashCode = (hashCode * 31) + Arrays.hashCode(data)
      return hashCode
    }

    override
    fun toString(): String {
      return ("ApduResponse{" + "data=" + Arrays.toString(data) + ", result=" + result + '}')
    }

    companion object
  }
}
