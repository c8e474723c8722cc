// Stand-in for the vendor UI SDK's alert dialog builder (COUI, not served by any registry), on
// appcompat's AlertDialog.Builder. Only the members the screens call; the minified names are the
// SDK's: d = setCancelable, o = setTitle(res), g = setMessage(res), T = setMessage(text),
// m = setPositiveButton, i = setNegativeButton, l = setOnKeyListener, a = create, r = show.
package dialog

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

open class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    fun d(cancelable: Boolean): AlertDialogBuilder = apply { setCancelable(cancelable) }
    fun o(@StringRes title: Int): AlertDialogBuilder = apply { setTitle(title) }
    fun g(@StringRes message: Int): AlertDialogBuilder = apply { setMessage(message) }
    fun T(message: CharSequence?): AlertDialogBuilder = apply { setMessage(message) }
    fun m(@StringRes text: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { setPositiveButton(text, listener) }
    fun i(@StringRes text: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { setNegativeButton(text, listener) }
    fun l(listener: DialogInterface.OnKeyListener?): AlertDialogBuilder = apply { setOnKeyListener(listener) }
    fun a(): AlertDialog = create()
    fun r(): AlertDialog = show()

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): AlertDialogBuilder =
        apply { super.setOnCancelListener(listener) }
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): AlertDialogBuilder =
        apply { super.setOnDismissListener(listener) }
}
