/*
 * Gives a LinearLayout the rounded-corner clipping of ZhuziFrameLayout, reading the zl_ attributes
 * instead. init resolves the radii, onSizeChanged builds a Path sized to the view, and draw clips
 * the whole drawing pass to it. The radii are private and read only in init, so the Path is
 * rebuilt only when the size changes.
 */
package com.selteto.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import com.selteto.ui.R

class ZhuziLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var cornerRadius: Float = 0f
    /**
     * Null means the corner follows cornerRadius; any value of 0 or more overrides it for that
     * corner alone.
     */
    private var topLeftRadius: Float? = null
    private var topRightRadius: Float? = null
    private var bottomLeftRadius: Float? = null
    private var bottomRightRadius: Float? = null

    private val clipPath = Path()
    private val clipRect = RectF()
    private val cornerRadii = FloatArray(8)

    init {
        // A ViewGroup without a background skips draw(), where the clip is applied; this keeps
        // draw() called so children are clipped too.
        setWillNotDraw(false)
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZhuziLinearLayout, defStyleAttr, 0)
            try {
                cornerRadius = typedArray.getDimension(R.styleable.ZhuziLinearLayout_zl_cornerRadius, 0f)
                topLeftRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziLinearLayout_zl_topLeftRadius, -1f))
                topRightRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziLinearLayout_zl_topRightRadius, -1f))
                bottomLeftRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziLinearLayout_zl_bottomLeftRadius, -1f))
                bottomRightRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziLinearLayout_zl_bottomRightRadius, -1f))
            } finally {
                // recycle sits in finally so the TypedArray is returned even if reading a
                // dimension throws.
                typedArray.recycle()
            }
        }
        // 初始化后立即更新一次路径
        updateClipPath(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath(w, h)
    }

    override fun draw(canvas: Canvas) {
        if (!hasRoundedCorners()) {
            super.draw(canvas)
            return
        }

        val checkpoint = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(checkpoint)
    }

    private fun updateClipPath(width: Int, height: Int) {
        clipPath.reset()
        // With no size or no rounded corner the Path is left empty; in the second case draw skips
        // clipping entirely, since hasRoundedCorners is false there as well.
        if (width <= 0 || height <= 0 || !hasRoundedCorners()) {
            invalidate()
            return
        }

        clipRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Each corner takes its own attribute if set, else cornerRadius; e.g. cornerRadius 8 and
        // bottomRightRadius 20 resolve to 8, 8, 8 and 20.
        val resolvedTopLeft = topLeftRadius ?: cornerRadius
        val resolvedTopRight = topRightRadius ?: cornerRadius
        val resolvedBottomLeft = bottomLeftRadius ?: cornerRadius
        val resolvedBottomRight = bottomRightRadius ?: cornerRadius

        // 注意：顺序必须是 左上, 右上, 右下, 左下
        cornerRadii[0] = resolvedTopLeft
        // The x and y slots of a corner get the same value, so each corner is a circular arc
        // rather than an elliptical one.
        cornerRadii[1] = resolvedTopLeft
        cornerRadii[2] = resolvedTopRight
        cornerRadii[3] = resolvedTopRight
        cornerRadii[4] = resolvedBottomRight
        cornerRadii[5] = resolvedBottomRight
        cornerRadii[6] = resolvedBottomLeft
        cornerRadii[7] = resolvedBottomLeft

        // The rectangle spans the whole view from 0,0, so padding does not shrink the clip.
        clipPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW)
        invalidate()
    }

    /**
     * Unset overrides count as 0 here; only a positive radius turns clipping on in draw.
     */
    private fun hasRoundedCorners(): Boolean {
        return cornerRadius > 0f ||
            (topLeftRadius ?: 0f) > 0f ||
            (topRightRadius ?: 0f) > 0f ||
            (bottomLeftRadius ?: 0f) > 0f ||
            (bottomRightRadius ?: 0f) > 0f
    }

    /**
     * Negative values, including the -1 default for a missing attribute, become null, while 0 is
     * kept as a real override.
     */
    private fun readOptionalDimension(value: Float): Float? {
        return value.takeIf { it >= 0f }
    }
}
