// Stand-in for the vendor UI SDK's clickable text span (j1.a_2): a platform ClickableSpan whose
// tap runs the action set through a().
package j1

import android.content.Context
import android.text.style.ClickableSpan
import android.view.View

class a_2(context: Context) : ClickableSpan() {
    private var onClick: (() -> Unit)? = null

    fun a(onClick: () -> Unit) {
        this.onClick = onClick
    }

    override fun onClick(widget: View) {
        onClick?.invoke()
    }
}
