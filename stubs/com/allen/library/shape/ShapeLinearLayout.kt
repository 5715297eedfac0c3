/*
 * Stand-in for the shape-layout library (not served): a LinearLayout whose [shapeBuilder] sets a
 * fill colour (z) and applies it to a view as a rounded background (e).
 */
package com.allen.library.shape

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ShapeLinearLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var shapeBuilder: ShapeBuilder? = ShapeBuilder()

    class ShapeBuilder {
        var fillColor = 0
            private set

        fun z(color: Int): ShapeBuilder = apply { fillColor = color }

        fun e(view: View) {
            view.background = GradientDrawable().apply {
                setColor(fillColor)
                cornerRadius = 24f
            }
        }
    }
}
