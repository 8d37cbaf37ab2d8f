/*
 * Clips a FrameLayout, its background and its children included, to a rounded rectangle whose
 * radii come from XML attributes. The constructor reads one shared radius and four optional
 * per-corner overrides. onSizeChanged turns them into a Path sized to the view, and draw clips the
 * normal drawing pass to that Path. The radii are private and set only in init, so the Path
 * changes only when the size does. With every radius at zero, no clip is applied.
 */
package com.selteto.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.selteto.ui.R

class ZhuziFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var cornerRadius: Float = 0f
    /**
     * Per-corner overrides: null means the attribute was absent and the corner falls back to
     * cornerRadius, while an explicit 0 keeps that corner square even when cornerRadius is
     * positive.
     */
    private var topLeftRadius: Float? = null
    private var topRightRadius: Float? = null
    private var bottomLeftRadius: Float? = null
    private var bottomRightRadius: Float? = null

    /**
     * Reused on every size change so that no Path, RectF or array is allocated per layout;
     * updateClipPath fills them and draw reads clipPath.
     */
    private val clipPath = Path()
    private val clipRect = RectF()
    private val cornerRadii = FloatArray(8)

    init {
        // A ViewGroup without a background skips draw(), where the clip is applied; this keeps
        // draw() called so children are clipped too.
        setWillNotDraw(false)
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZhuziFrameLayout, defStyleAttr, 0)
            try {
                cornerRadius = typedArray.getDimension(R.styleable.ZhuziFrameLayout_zf_cornerRadius, 0f)
                // The -1 default marks an absent attribute, which readOptionalDimension turns into
                // null.
                topLeftRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziFrameLayout_zf_topLeftRadius, -1f))
                topRightRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziFrameLayout_zf_topRightRadius, -1f))
                bottomLeftRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziFrameLayout_zf_bottomLeftRadius, -1f))
                bottomRightRadius = readOptionalDimension(typedArray.getDimension(R.styleable.ZhuziFrameLayout_zf_bottomRightRadius, -1f))
            } finally {
                typedArray.recycle()
            }
        }
        // The view is not yet measured here, so width and height are 0 and this only clears the
        // Path; the usable Path is built in onSizeChanged.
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

        // Restoring to this save count keeps the clip from staying on the canvas for whatever the
        // parent draws afterwards.
        val checkpoint = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(checkpoint)
    }

    private fun updateClipPath(width: Int, height: Int) {
        clipPath.reset()
        if (width <= 0 || height <= 0 || !hasRoundedCorners()) {
            invalidate()
            return
        }

        clipRect.set(0f, 0f, width.toFloat(), height.toFloat())
        val resolvedTopLeft = topLeftRadius ?: cornerRadius
        val resolvedTopRight = topRightRadius ?: cornerRadius
        val resolvedBottomLeft = bottomLeftRadius ?: cornerRadius
        val resolvedBottomRight = bottomRightRadius ?: cornerRadius

        // Path.addRoundRect takes x,y radius pairs clockwise from top-left; e.g. cornerRadius 16
        // with topLeftRadius 0 gives 0,0,16,16,16,16,16,16.
        cornerRadii[0] = resolvedTopLeft
        cornerRadii[1] = resolvedTopLeft
        cornerRadii[2] = resolvedTopRight
        cornerRadii[3] = resolvedTopRight
        cornerRadii[4] = resolvedBottomRight
        cornerRadii[5] = resolvedBottomRight
        cornerRadii[6] = resolvedBottomLeft
        cornerRadii[7] = resolvedBottomLeft

        clipPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW)
        invalidate()
    }

    private fun hasRoundedCorners(): Boolean {
        // True as soon as any one corner resolves above zero, e.g. cornerRadius 0 with
        // bottomLeftRadius 12.
        return cornerRadius > 0f ||
            (topLeftRadius ?: 0f) > 0f ||
            (topRightRadius ?: 0f) > 0f ||
            (bottomLeftRadius ?: 0f) > 0f ||
            (bottomRightRadius ?: 0f) > 0f
    }

    private fun readOptionalDimension(value: Float): Float? {
        return value.takeIf { it >= 0f }
    }
}
