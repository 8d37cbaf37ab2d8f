/*
 * Builds an immutable share request from a chained Builder, and the private constructor normalises
 * the Builder's internal fields. Strings are trimmed, and blank or null strings become null. The
 * image paths are copied as a new filtered list. clientOnly passes through unchanged. Image
 * methods either append a path, replace the list with one path, or replace it with a whole list.
 * Video settings can be set one at a time or as a pair.
 */
package com.selteto.api.share

class WeiboShareRequest private constructor(builder: Builder) {
    val appKey: String? = builder.appKey?.trim()?.takeIf { it.isNotEmpty() }
    val redirectUrl: String? = builder.redirectUrl?.trim()?.takeIf { it.isNotEmpty() }
    val scope: String? = builder.scope?.trim()?.takeIf { it.isNotEmpty() }
    val text: String? = builder.text?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * The new list means later Builder edits do not reach a built request.
     */
    val imagePaths: List<String> = builder.imagePaths.map { it.trim() }.filter { it.isNotEmpty() }
    val videoPath: String? = builder.videoPath?.trim()?.takeIf { it.isNotEmpty() }
    val videoCoverPath: String? = builder.videoCoverPath?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * Copied unchanged. It is false unless setClientOnly(true) was called.
     */
    val clientOnly: Boolean = builder.clientOnly

    class Builder() {
        constructor(text: String) : this() {
            setText(text)
        }

        internal var appKey: String? = null
        internal var redirectUrl: String? = null
        internal var scope: String? = null
        internal var text: String? = null
        /**
         * Contains only trimmed, non-empty paths, because every method that fills it filters
         * first.
         */
        internal val imagePaths = ArrayList<String>()
        internal var videoPath: String? = null
        internal var videoCoverPath: String? = null
        internal var clientOnly: Boolean = false

        fun setAppKey(appKey: String?): Builder {
            this.appKey = appKey
            return this
        }

        fun setRedirectUrl(redirectUrl: String?): Builder {
            this.redirectUrl = redirectUrl
            return this
        }

        fun setScope(scope: String?): Builder {
            this.scope = scope
            return this
        }

        fun setText(text: String?): Builder {
            this.text = text
            return this
        }

        fun addImagePath(imagePath: String?): Builder {
            // Appends. Null or blank input is ignored.
            imagePath?.trim()?.takeIf { it.isNotEmpty() }?.let { imagePaths.add(it) }
            return this
        }

        fun image(imagePath: String?): Builder {
            // Clearing first makes image replace the list rather than append to it. image(null)
            // leaves the list empty.
            imagePaths.clear()
            return addImagePath(imagePath)
        }

        fun setImagePaths(imagePaths: List<String>?): Builder {
            this.imagePaths.clear()
            // A null argument clears the list. For example, listOf(" a.jpg ", " ") leaves
            // ["a.jpg"].
            this.imagePaths.addAll((imagePaths ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() })
            return this
        }

        fun setVideoPath(videoPath: String?): Builder {
            // Leaves videoCoverPath untouched, unlike video.
            this.videoPath = videoPath
            return this
        }

        /**
         * Sets both fields together. Omitting coverPath resets the cover to null, so
         * video("v.mp4") after setVideoCoverPath("c.jpg") drops the cover.
         */
        fun video(videoPath: String?, coverPath: String? = null): Builder {
            this.videoPath = videoPath
            this.videoCoverPath = coverPath
            return this
        }

        fun setVideoCoverPath(videoCoverPath: String?): Builder {
            this.videoCoverPath = videoCoverPath
            return this
        }

        fun setClientOnly(clientOnly: Boolean): Builder {
            this.clientOnly = clientOnly
            return this
        }

        fun build(): WeiboShareRequest {
            // Each call creates a new request from the Builder's current state.
            return WeiboShareRequest(this)
        }
    }
}
