/*
 * Passes each received list to RetryLogic.applyCloudConfig with a null first argument.
 */
package com.heytap.retry

private class SetCloudConfigCtrlCallback(outer: RetryLogic) : Function1<List<Any?>, Unit> {

    override fun invoke(list: List<Any?>) {
        RetryLogic.applyCloudConfig(null, list)
    }
}
