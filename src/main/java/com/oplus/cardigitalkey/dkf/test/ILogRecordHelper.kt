/*
 * Declares a log-record store whose default methods do nothing, leaving storage to implementers;
 * each record carries a tag, a message, a time and a RecordLevel.
 */
package com.oplus.cardigitalkey.dkf.test

import androidx.annotation.Keep

@Keep
interface ILogRecordHelper {

  fun clear() {
  }


  fun getRecordsByLevel(vararg recordLevel: RecordLevel): List<Record> {
    return mutableListOf()
  }


  fun record(record: Record) {
  }


  enum class RecordLevel {
    LOG,
    DEBUG,
    ERROR;

    companion object {
      @JvmStatic
      public fun parse(name: String): RecordLevel {
        // Names must match exactly; unknown or differently cased names fall back to LOG.
        values().forEach { level ->
          if (level.name == name) return level
        }
        return LOG
      }
    }
  }

  /**
   * The time defaults to the moment of creation and the level to DEBUG.
   */
  data class Record(
    val id: Int? = null,
    val tag: String,
    val message: String,
    val recordTime: Long = System.currentTimeMillis(),
    val recordLevel: RecordLevel = RecordLevel.DEBUG,
  )
}
