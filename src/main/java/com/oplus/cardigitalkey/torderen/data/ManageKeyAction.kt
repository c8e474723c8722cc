/*
 * Lists the terminate, suspend and resume key operations, each holding its own name.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
enum class ManageKeyAction(val action: String) {
    TERMINATE("TERMINATE"),
    SUSPEND("SUSPEND"),
    RESUME("RESUME"),
}
