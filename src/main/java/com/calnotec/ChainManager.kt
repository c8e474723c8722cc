/*
 * Keeps open trace chains in memory by trace id, then turns finished ones into strings that are
 * held in a list and in the SP_CHAIN store, and sends the whole list in one signed request.
 * createChain registers a chain. removeChain detaches it and passes its string to addChainAsync,
 * which, like checkUploadAsync, queues its work through TaskRunner.dispatcher.runOnSingleThread.
 * That work first reloads cached entries when the list is empty. shouldUpload decides using a
 * forced flag, the row count, a 12-hour period and a failure counter that resets after 24 hours.
 * On success the list and store are cleared; on failure the attempt is counted.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.trace.Chain
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import kotlin.random.Random
import signature.SignUtil

object ChainManager {

  private val chainStrList: MutableList<String> by lazy { ArrayList() }

  /**
   * Returns the same list object as chainStrList, so both names share one state. After a cache
   * load the entries are ordered oldest first.
   */
  val chainList: MutableList<String>
    get() = chainStrList

  private val chainMap: MutableMap<String, Chain> by lazy { HashMap() }

  /**
   * Returns the same map as chainMap, so chains added by createChain are visible here.
   */
  val traceChains: MutableMap<String, Chain>
    get() = chainMap

  fun getChain(traceId: String?): Chain? {
    // A null trace id returns null without a lookup.
    return traceId?.let { traceChains[it] }
  }

  fun createChain(traceId: String, businessId: String, logParentId: String): Chain {
    val c = Chain(traceId, businessId, logParentId)
    // A repeated traceId replaces the earlier chain, and removeChain can then only queue the newer
    // one.
    chainMap[traceId] = c
    return c
  }

  fun removeChain(traceId: String, needUpload: Boolean) {
    // Only a chain that is still registered gets queued, so removing the same id twice queues it
    // once.
    traceChains.remove(traceId)?.let { chain -> addChainAsync(chain.traceId, chain.toString(), needUpload) }
  }

  fun addChainAsync(traceId: String, chainStr: String, needUpload: Boolean) {
    TaskRunner.dispatcher.runOnSingleThread {
      val context = ApkUtils.appContext!!
      val sp = SpManager.getSp(context = context, fileName = TAG_SP)

      // 首次进入时，从本地缓存读取要上传的数据record
      loadCachedChains(sp)
      // 加入新数据
      AcLogUtil.s(TAG, "add chain $chainStr")
      chainList.add(chainStr)
      // Example: with 31 entries, trimCount is 1, so the entry at index 0 is dropped and its store
      // key is removed. A string that fails to parse leaves its store key in place.
      if (chainList.size > MAX_CACHE_SIZE) {
        // trim

        AcLogUtil.i(TAG, "trimSize from ${chainList.size} to $MAX_CACHE_SIZE")
        val trimCount = chainList.size - MAX_CACHE_SIZE
        for (i in 1..trimCount) {
          val cacheStr = chainList.removeAt(0)
          val chain = AcJsonUtils.stringToClass(cacheStr, Chain::class.java)
          if (chain != null) {
            sp.remove(chain.traceId)
          }
        }
      }
      AcLogUtil.i(TAG, "add chain, size: ${chainList.size}, forceUpload: $needUpload")
      // 本地缓存管理
      if (shouldUpload(context, needUpload)) {
        // The new entry is written to the store only if the request fails. On success the whole
        // store and list are cleared, and that includes this entry.
        uploadChains(sp, context){
          sp.put(traceId, chainStr)
        }
      }else{
        // The entry is kept under its trace id so that a later load can rebuild the list.
        sp.put(traceId, chainStr)
      }
    }
  }

  fun checkUploadAsync() {
    TaskRunner.dispatcher.runOnSingleThread {
      val context = ApkUtils.appContext!!
      val sp = SpManager.getSp(context = context, fileName = TAG_SP)
      loadCachedChains(sp)
      if(shouldUpload(context, false)){
        AcLogUtil.i(TAG, "checkUpload -> upload")
        uploadChains(sp, context){}
      }
    }
  }

  private fun loadCachedChains(sp: SpWrapper) {
    // Loading happens only while the list is empty, so the store is read once until an upload
    // clears the list. An empty store leaves the list empty, and the read is repeated next time.
    if (chainList.isEmpty()) {

      val cacheRecords: MutableList<Chain> = mutableListOf()
      var all = try {
        sp.sp.all
      } catch (t: Throwable) {
        AcLogUtil.e("AcSpUtils", "getAll error: $t")
        null
      }
      if (all != null) {
        for (obj in all.values) {
          if (obj is String) {
            AcJsonUtils.stringToClass(obj, Chain::class.java)?.let { cacheRecords.add(it) }
          }
        }
      } else {
        // If reading the store throws, nothing is loaded.
        return
      }

      if (cacheRecords.size > 1) {
        // Sorting by ascending timestamp puts the oldest entry at index 0, which the trim step
        // relies on.
        cacheRecords.sortWith(ChainTimestampComparator())
      }
      for (record in cacheRecords) {
        chainStrList.add(record.toString())
      }
      AcLogUtil.i(TAG, "read all cache in sp, size ${chainList.size}")
    }
  }

  private fun shouldUpload(context: Context, needUploadNow: Boolean): Boolean {
    val spConfig = SpManager.getPlainSp(context = context, fileName = TAG_SP_CONFIG)
    val now = System.currentTimeMillis()
    // A value of -1 means the failure state has not yet been read from the config store in this
    // process.
    if (preFailTime == -1L) {
      preFailTime = spConfig[SP_KEY_UPLOAD_FAIL_TIME, -1L] as Long
      curFailCount = spConfig[SP_KEY_UPLOAD_FAIL_COUNT, 0] as Int
    }
    // Example: after a first failure at time T, the counters are kept until now - T reaches
    // 86,400,000 ms. Then both keys are removed and the count returns to 0.
    if (preFailTime > 0 && now - preFailTime >= 24 * 60 * 60 * 1000L) {
      spConfig.remove(SP_KEY_UPLOAD_FAIL_TIME)
      spConfig.remove(SP_KEY_UPLOAD_FAIL_COUNT)
      preFailTime = -1L
      curFailCount = 0
    }
    // Uploads stop only after a sixth failure within the window, because the check is greater than
    // 5. This also blocks forced uploads.
    if (curFailCount > MAX_FAIL_COUNT_ONE_DAY) {
      AcLogUtil.e(TAG, "failed counts bigger than MAX_FAIL_COUNT_ONE_DAY")
      return false
    }

    // Example: 11 entries exceed MAX_ROW_COUNT_UPLOAD of 10 and trigger an upload.
    if (needUploadNow || chainList.size > MAX_ROW_COUNT_UPLOAD) {
      // 超出数量，需要上报
      return true
    }
    // 距离上次上报已达周期，需要上报
    if (lastUploadTime == -1L) {
      lastUploadTime = spConfig[SP_KEY_UPLOAD_TIME, -1L] as Long
      // On the first check ever, the current time is stored as the baseline, so a period-based
      // upload waits 12 hours instead of firing at once.
      if (lastUploadTime == -1L) {
        lastUploadTime = System.currentTimeMillis()
        spConfig.put(SP_KEY_UPLOAD_TIME, lastUploadTime)
      }
    }
    if (now - lastUploadTime > CHECK_TIME_PERIOD) {
      return true
    }
    return false
  }

  private const val TAG = "AcChainManager"

  private const val TAG_SP = "SP_CHAIN"

  private const val TAG_SP_CONFIG = "SP_CHAIN_UPLOAD_CONFIG"

  private const val SP_KEY_UPLOAD_TIME = "SP_KEY_UPLOAD_TIME"

  private const val SP_KEY_UPLOAD_FAIL_TIME = "SP_KEY_UPLOAD_FAIL_TIME"

  private const val SP_KEY_UPLOAD_FAIL_COUNT = "SP_KEY_UPLOAD_FAIL_COUNT"

  private const val MAX_CACHE_SIZE = 30

  private const val MAX_ROW_COUNT_UPLOAD = 10

  private const val MAX_FAIL_COUNT_ONE_DAY = 5

  /**
   * Equals 43,200,000 ms.
   */
  private val CHECK_TIME_PERIOD = 12 * 60 * 60 * 1000L // 时间间隔

  private var lastUploadTime: Long = -1L

  private var curFailCount: Int = 0

  private var preFailTime: Long = -1L

  private fun uploadChains(sp: SpWrapper, context: Context, onFail: () -> Unit) {
    if (chainList.isEmpty()) {
      AcLogUtil.e(TAG, "uploadChains failed, chainStrList is empty")
      return
    }
    val now = System.currentTimeMillis()
    // The random generator is seeded with the timestamp. The signature covers only the version
    // string, the package and the timestamp, not the nonce or the body.
    val nonce: Int = Random(now).nextInt()
    val pkgName = context.packageName
    val sign = SignUtil.sign("v1.0,$pkgName,$now")
    val service = AcRequestHelper.createService(null, LogUploadApi::class.java)
    val call =
      service.uploadLog(
        timestamp = now,
        random = nonce,
        pkg = pkgName,
        sign = sign,
        body = chainList
      )

    AcLogUtil.i(TAG, "uploadChains at $now")
    AcRequestHelper.execute(call) { v ->
      val spConfig =
        SpManager.getPlainSp(context = context, fileName = TAG_SP_CONFIG)
      if (v.isSuccess()) {
        // 上报成功
        AcLogUtil.i(TAG, "uploadChains success")
        lastUploadTime = System.currentTimeMillis()
        spConfig.put(SP_KEY_UPLOAD_TIME, lastUploadTime)
        chainList.clear()
        sp.clear2(context)
      }else{
        // 上报失败
        AcLogUtil.e(TAG, "uploadChains error: code ${v.code}, msg ${v.msg}")
        curFailCount++
        spConfig.put(SP_KEY_UPLOAD_FAIL_COUNT, curFailCount)
        // The time is set only on the first failure in a window, so the 24-hour reset counts from
        // that failure.
        if (preFailTime == -1L) {
          preFailTime = System.currentTimeMillis()
          spConfig.put(SP_KEY_UPLOAD_FAIL_TIME, preFailTime)
        }
        AcLogUtil.e(
          TAG,
          "uploadChains error, curFailCount $curFailCount, preFailTime $preFailTime"
        )
        // 上报失败，新增一条缓存日志
        onFail()
      }
    }
  }

  /**
   * Casts each element to Chain, so sorting any other type throws ClassCastException.
   */
  internal class ChainTimestampComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
      return compareValues((o1 as Chain).timestamp, (o2 as Chain).timestamp)
    }
  }

}
