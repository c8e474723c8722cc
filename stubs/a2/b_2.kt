// Stand-in for the vendor UI SDK's link movement method (a2.b_2.a): the platform's
// LinkMovementMethod, so taps on the statement's clickable span reach it.
package a2

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

object b_2 {
    val a: MovementMethod
        get() = LinkMovementMethod.getInstance()
}
