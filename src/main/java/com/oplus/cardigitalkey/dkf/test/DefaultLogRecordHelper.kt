/*
 * Concrete ILogRecordHelper whose overrides only forward to the interface defaults, so records are
 * dropped and level queries return an empty list.
 */
package com.oplus.cardigitalkey.dkf.test

import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper.Record
import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper.RecordLevel

public class DefaultLogRecordHelper : ILogRecordHelper {
  override fun record(record: Record) {
    super.record(record = record)
  }

  override fun clear() {
    super.clear()
  }

  override fun getRecordsByLevel(vararg recordLevel: RecordLevel): List<Record> =
      super.getRecordsByLevel(recordLevel = *recordLevel)
}
