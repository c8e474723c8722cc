// Stand-in for the vendor UI SDK's full-page statement view (a2.a_2, COUIFullPageStatement): a
// vertical LinearLayout with a title, the statement text and an agree and an exit button. Only
// the members the statement screen calls.
package a2

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class a_2(context: Context, defStyleRes: Int) : LinearLayout(context, null, 0, defStyleRes) {
    /** The buttons' listener: a() = agree, b() = exit. */
    interface f_2 {
        fun a()
        fun b()
    }

    private val title = TextView(context)
    private val statement = TextView(context)
    private val button = Button(context)
    private val exitButton = Button(context)
    private var listener: f_2? = null

    init {
        orientation = VERTICAL
        addView(title)
        addView(statement)
        addView(button)
        addView(exitButton)
        button.setOnClickListener { listener?.a() }
        exitButton.setOnClickListener { listener?.b() }
    }

    fun setTitleText(text: CharSequence?) { title.text = text }
    fun setButtonText(text: CharSequence?) { button.text = text }
    fun setExitButtonText(text: CharSequence?) { exitButton.text = text }
    fun getAppStatement(): TextView = statement
    fun setAppStatement(text: CharSequence?) { statement.text = text }
    fun setButtonListener(listener: f_2?) { this.listener = listener }
}
