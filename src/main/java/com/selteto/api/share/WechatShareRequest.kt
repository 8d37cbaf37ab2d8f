/*
 * Gathers share settings through a chained Builder, and build passes that Builder to a private
 * constructor that normalises each value. Strings are trimmed, and blank or null strings become
 * null. The scene is never null and starts as SESSION. The image can come from a local path or a
 * URL, and the two setters clear each other, so at most one image source survives into the
 * request. Other setters just overwrite their field, and the last call wins.
 */
package com.selteto.api.share

class WechatShareRequest private constructor(builder: Builder) {
    enum class Scene {
        SESSION,
        TIMELINE,
    }

    val appId: String? = builder.appId?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * Copied as is. The Builder guarantees a non-null value, so no fallback is needed here.
     */
    val scene: Scene = builder.scene
    val title: String? = builder.title?.trim()?.takeIf { it.isNotEmpty() }
    val text: String? = builder.text?.trim()?.takeIf { it.isNotEmpty() }
    val description: String? = builder.description?.trim()?.takeIf { it.isNotEmpty() }
    val webpageUrl: String? = builder.webpageUrl?.trim()?.takeIf { it.isNotEmpty() }
    val imagePath: String? = builder.imagePath?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * Whenever imageUrl is set through the Builder, imagePath is null, because the setters clear
     * each other.
     */
    val imageUrl: String? = builder.imageUrl?.trim()?.takeIf { it.isNotEmpty() }
    val thumbPath: String? = builder.thumbPath?.trim()?.takeIf { it.isNotEmpty() }
    val transaction: String? = builder.transaction?.trim()?.takeIf { it.isNotEmpty() }

    class Builder() {
        constructor(text: String) : this() {
            setText(text)
        }

        internal var appId: String? = null
        /**
         * Default scene. setScene(null) also resets the scene to this value.
         */
        internal var scene: Scene = Scene.SESSION
        internal var title: String? = null
        internal var text: String? = null
        internal var description: String? = null
        internal var webpageUrl: String? = null
        internal var imagePath: String? = null
        internal var imageUrl: String? = null
        internal var thumbPath: String? = null
        internal var transaction: String? = null

        fun setAppId(appId: String?): Builder {
            this.appId = appId
            return this
        }

        fun setScene(scene: Scene?): Builder {
            // A null scene falls back to SESSION instead of keeping the previous scene.
            this.scene = scene ?: Scene.SESSION
            return this
        }

        fun session(): Builder {
            return setScene(Scene.SESSION)
        }

        fun timeline(): Builder {
            return setScene(Scene.TIMELINE)
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setText(text: String?): Builder {
            this.text = text
            return this
        }

        fun setDescription(description: String?): Builder {
            this.description = description
            return this
        }

        fun setWebpageUrl(webpageUrl: String?): Builder {
            this.webpageUrl = webpageUrl
            return this
        }

        fun setUrl(url: String?): Builder {
            // Alias that writes webpageUrl, the same field as setWebpageUrl.
            return setWebpageUrl(url)
        }

        fun setImagePath(imagePath: String?): Builder {
            this.imagePath = imagePath
            // Clears any URL so only one image source is kept. setImagePath(null) therefore leaves
            // no image at all.
            this.imageUrl = null
            return this
        }

        fun image(imagePath: String?): Builder {
            return setImagePath(imagePath)
        }

        fun setImageUrl(imageUrl: String?): Builder {
            this.imageUrl = imageUrl
            // Mirror of setImagePath: it drops any local path. For example, image("a.png")
            // followed by imageUrl("u") keeps only "u".
            this.imagePath = null
            return this
        }

        fun imageUrl(imageUrl: String?): Builder {
            return setImageUrl(imageUrl)
        }

        fun setThumbPath(thumbPath: String?): Builder {
            this.thumbPath = thumbPath
            return this
        }

        fun setTransaction(transaction: String?): Builder {
            this.transaction = transaction
            return this
        }

        fun build(): WechatShareRequest {
            // Builds a new request from the Builder's current values. The Builder can be reused
            // afterwards.
            return WechatShareRequest(this)
        }
    }
}
