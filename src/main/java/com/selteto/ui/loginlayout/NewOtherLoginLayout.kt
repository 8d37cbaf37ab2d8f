/*
 * Shows a horizontally scrolling row of alternative login entries built from LoginItem data.
 * submitList clears the inner LinearLayout and keeps only renderable items. If none remain, the
 * whole view is hidden. Otherwise it sets padding and fill mode by item count, then adds each item
 * wrapped in a centered FrameLayout slot. Item views are inflated from one of two bundled layouts
 * or from a caller-supplied layout resource, and get optional width overrides and rounded color
 * backgrounds from dimension resources. Clicks pass the item's type string to the single
 * registered listener, which is read at click time, so it can be set before or after submitList.
 */
package com.selteto.ui.loginlayout

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selteto.ui.resource.R

/**
 * 其它登录方式容器类 - 现代化水平滚动布局
 */
class NewOtherLoginLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    /**
     * Read when a slot is clicked rather than when it is built, so replacing the listener also
     * affects items already shown.
     */
    private var listener: OnLoginTypeClickListener? = null
    /**
     * The gap placed before every item except the first; it is resolved once, at construction.
     */
    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.bamboo_dp_24)
    private val defaultHorizontalPadding = resources.getDimensionPixelSize(R.dimen.bamboo_dp_30)

    companion object {
        // Up to this many items stretch across the viewport and sit centered; more items make the
        // row wrap its content so it can scroll. For example, 3 items are centered and 4 items
        // scroll.
        private const val CENTERED_VIEWPORT_ITEM_LIMIT = 3
    }

    /** 内部水平排列的容器 */
    private val container = LinearLayout(context)

    /** 点击回调接口定义 */
    interface OnLoginTypeClickListener {
        fun onLoginTypeClick(type: String)
    }

    init {
        // 初始化配置
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        // These are only the initial settings; configureContainer replaces gravity and layout
        // params on every non-empty submit.
        container.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = true
            clipToPadding = true
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // HorizontalScrollView accepts a single direct child, so every item goes into this
        // container.
        addView(container)
        
        // 配置滚动属性
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // configureContainer overwrites this on each non-empty submit.
        isFillViewport = true
        clipChildren = true
        clipToPadding = true
    }

    /** 设置点击监听 */
    fun setOnLoginTypeClickListener(listener: OnLoginTypeClickListener?) {
        this.listener = listener
    }

    /** 提交数据并构建布局 */
    fun submitList(items: List<LoginItem>) {
        // Old views are removed before the empty checks, so a hidden view never keeps stale items.
        container.removeAllViews()
        if (items.isEmpty()) {
            visibility = View.GONE
            return
        }

        // A list with nothing left after filtering is treated the same as empty input.
        val renderableItems = items.filter { it.isRenderable }
        if (renderableItems.isEmpty()) {
            visibility = View.GONE
            return
        }

        configureContainer(renderableItems.size)

        renderableItems.forEachIndexed { index, item ->
            val itemView = createItemView(item)
            val slotView = createItemSlot(itemView)
            // item is captured per iteration, so each slot reports its own type.
            slotView.setOnClickListener { listener?.onLoginTypeClick(item.type) }

            val layoutParams = createItemLayoutParams(index, item)

            container.addView(slotView, layoutParams)
        }

        // Restores visibility after an earlier submit hid the view.
        visibility = View.VISIBLE
    }

    private fun configureContainer(itemCount: Int) {
        // With itemCount 2, the view fills the viewport, and the container is MATCH_PARENT with
        // CENTER gravity, so items sit in the middle. With itemCount 5, the container is
        // WRAP_CONTENT and can grow wider than the view, which lets it scroll.
        val fitContainer = itemCount <= CENTERED_VIEWPORT_ITEM_LIMIT
        // Both modes use the same horizontal padding, and vertical padding is reset to zero.
        setPadding(defaultHorizontalPadding, 0, defaultHorizontalPadding, 0)
        isFillViewport = fitContainer
        container.gravity = if (fitContainer) Gravity.CENTER else Gravity.CENTER_VERTICAL
        // FrameLayout params are used because HorizontalScrollView extends FrameLayout.
        container.layoutParams = FrameLayout.LayoutParams(
            if (fitContainer) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
    }

    /** 创建 Item 间距布局参数。宽度留给创建时的 SDK 及开发者兜底 View 决定。 */
    private fun createItemLayoutParams(index: Int, item: LoginItem): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            resolveItemWidth(item),
            LayoutParams.MATCH_PARENT
        ).apply {
            // With three items the start margins are 0, itemSpacing and itemSpacing, so no gap
            // leads the row.
            marginStart = if (index == 0) 0 else itemSpacing
        }
    }

    private fun resolveItemWidth(item: LoginItem): Int {
        // Falls back to wrap content when the item gives no width resource.
        return resolveItemWidthOverride(item) ?: LayoutParams.WRAP_CONTENT
    }

    private fun resolveItemWidthOverride(item: LoginItem): Int? {
        // The same override sets the slot width here and the inner container width in
        // applyItemWidthOverride; custom XML items never get one.
        return when (item) {
            is BasicLoginItem -> item.itemWidthRes?.let(resources::getDimensionPixelSize)
            is ImageLoginItem -> item.itemWidthRes?.let(resources::getDimensionPixelSize)
            is CustomXmlLoginItem -> null
        }
    }

    private fun createItemSlot(itemView: View): FrameLayout {
        return FrameLayout(context).apply {
            clipChildren = true
            clipToPadding = true
            addView(itemView, createSlotChildLayoutParams(itemView))
        }
    }

    private fun createSlotChildLayoutParams(itemView: View): FrameLayout.LayoutParams {
        // Inflating against container with attachToRoot false gives the view params taken from its
        // XML root. When those are margin params, size and margins are kept and only gravity
        // becomes centered.
        val originalLayoutParams = itemView.layoutParams as? ViewGroup.MarginLayoutParams
        return if (originalLayoutParams != null) {
            FrameLayout.LayoutParams(originalLayoutParams).apply {
                gravity = Gravity.CENTER
            }
        } else {
            // Views without margin params are wrapped at their content size and centered.
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
    }

    private fun createItemView(item: LoginItem): View {
        return when (item) {
            is BasicLoginItem -> {
                // container is passed only so the XML root yields proper layout params; the view
                // stays unattached because the slot adds it.
                LayoutInflater.from(context)
                    .inflate(com.selteto.ui.R.layout.zhuzi_game_sdk_login_item_basic, container, false)
                    .also { view ->
                        bindBasicItemView(view, item)
                    }
            }

            is ImageLoginItem -> {
                LayoutInflater.from(context)
                    .inflate(com.selteto.ui.R.layout.zhuzi_game_sdk_login_item_image, container, false)
                    .also { view ->
                        bindImageItemView(view, item)
                    }
            }

            is CustomXmlLoginItem -> {
                // 自定义 XML 直接 inflate 开发者提供的布局资源。
                LayoutInflater.from(context)
                    .inflate(requireNotNull(item.customLayoutRes), container, false)
            }
        }
    }

    private fun bindBasicItemView(view: View, item: BasicLoginItem) {
        val itemContainer = view.findViewById<LinearLayout>(com.selteto.ui.R.id.login_item_basic_container)
        val textView = view.findViewById<TextView>(com.selteto.ui.R.id.login_item_basic_text)
        val iconView = view.findViewById<ImageView>(com.selteto.ui.R.id.login_item_basic_icon)
        // The inflated container must already have layout params, because only their width field
        // is replaced.
        applyItemWidthOverride(itemContainer, item)
        bindItemBackground(itemContainer, item.background)
        // Without titleRes, the text stays as the layout declares it.
        item.titleRes?.let(textView::setText)
        val iconRes = item.iconRes
        // The icon is only ever made visible here; with no iconRes, it keeps whatever visibility
        // the layout declares.
        if (iconRes != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(iconRes)
        }
    }

    private fun bindImageItemView(view: View, item: ImageLoginItem) {
        val itemContainer = view.findViewById<LinearLayout>(com.selteto.ui.R.id.login_item_image_container)
        val imageView = view.findViewById<ImageView>(com.selteto.ui.R.id.login_item_image)
        applyItemWidthOverride(itemContainer, item)
        bindItemBackground(itemContainer, item.background)
        item.iconRes?.let(imageView::setImageResource)
    }

    /**
     * Sets the inner container's width; the slot's own width is set separately in
     * createItemLayoutParams.
     */
    private fun applyItemWidthOverride(view: View, item: LoginItem) {
        resolveItemWidthOverride(item)?.let { widthPx ->
            view.layoutParams.width = widthPx
        }
    }

    private fun bindItemBackground(view: View, background: LoginItemBackground) {
        val backgroundColor = background.color
        // A null color clears the background entirely, including one declared in the layout XML.
        if (backgroundColor == null) {
            view.background = null
            return
        }

        // When there is no corner radius resource, corners stay square.
        val cornerRadiusPx = background.cornerRadiusRes?.let(resources::getDimension) ?: 0f
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(backgroundColor)
            cornerRadius = cornerRadiusPx
        }
    }
}
