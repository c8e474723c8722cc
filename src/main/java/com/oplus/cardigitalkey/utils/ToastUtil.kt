/*
 * Shows a short toast with the app context from any thread. On the main thread it shows directly;
 * elsewhere it posts to the main looper, since a toast needs a looper thread.
 */
package com.oplus.cardigitalkey.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.jalrovik.utils.AppUtil

object ToastUtil {

    fun postToMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            action()
        }
    }

    private fun makeToast(s: String) {
        val toast = Toast.makeText(AppUtil.getAppContext(), s, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun show(text: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(text)
        } else {
            postToMain { makeToast(text) }
        }
    }
}
