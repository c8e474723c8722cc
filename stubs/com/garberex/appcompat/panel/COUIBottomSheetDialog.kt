// Stand-in for the vendor UI SDK's bottom sheet panel dialog (COUIBottomSheetDialog), on
// appcompat's AppCompatDialog shown at the bottom of the window. Only the members the statement
// screen calls: d1() = the panel layout (with its drag handle), s() = the sheet behaviour whose
// i0 sets draggable, R0 = dismiss, optionally clearing the dim first.
package com.garberex.appcompat.panel

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog

class COUIBottomSheetDialog(context: Context, theme: Int) : AppCompatDialog(context, theme) {

    class PanelLayout(context: Context) : LinearLayout(context) {
        val dragView: View = View(context)

        init {
            orientation = VERTICAL
            addView(dragView)
        }
    }

    class Behavior {
        var draggable = true
            private set

        fun i0(draggable: Boolean) {
            this.draggable = draggable
        }
    }

    private val panel = PanelLayout(context)
    private val behavior = Behavior()

    init {
        super.setContentView(panel)
        window?.setGravity(Gravity.BOTTOM)
    }

    override fun setContentView(view: View) {
        if (panel.childCount > 1) panel.removeViews(1, panel.childCount - 1)
        panel.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun d1(): PanelLayout = panel

    fun s(): Behavior = behavior

    fun R0(clearDim: Boolean) {
        if (clearDim) window?.setDimAmount(0f)
        dismiss()
    }
}
