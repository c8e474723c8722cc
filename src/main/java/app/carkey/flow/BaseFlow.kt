package app.carkey.flow

/**
 * Each run of a subclass flow calls onEnd once per path before returning. The sharing flows report
 * through their callbacks instead, and take the default callback that drops the result.
 */
abstract class BaseFlow(val mResultCallback: Callback = object : Callback {
    override fun onEnd(code: Int, map: Map<Any?, Any?>?) {}
}) {
    interface Callback {
        /**
         * Flow结束后，返回包含错误码及其他信息的Map
         * @param map 包含错误码及其他信息的Map
         */
        fun onEnd(code: Int, map: Map<Any?, Any?>? = null)
    }


    /**
     * CarKeyInitFlow passes the literal 0 for success, which matches success here.
     */
    object ResultCode {
        val success: Int = 0;
        val failure: Int = 1;
    }
}
