/*
 * Describes one media item plus optional metadata for a share, assembled with a chained Builder.
 * The metadata is a share id, hashtags, mini-app info, two background colors and a DAILY or
 * PUBLISH target. The media type is a plain Int that the helpers set to MEDIA_TYPE_IMAGE or
 * MEDIA_TYPE_VIDEO. build copies the builder's state into the request, turning a null path into an
 * empty string and snapshotting the hashtag list.
 */
package com.selteto.api.share

class DouyinShareRequest private constructor(builder: Builder) {
    companion object {
        const val MEDIA_TYPE_IMAGE = 1
        const val MEDIA_TYPE_VIDEO = 2
    }

    enum class Target {
        DAILY,
        PUBLISH
    }

    class MicroAppInfo(
        val appId: String,
        val title: String,
        val url: String,
        val description: String? = null
    )

    val mediaType: Int = builder.mediaType
    /**
     * A null path becomes "" so the field is non-null; nothing here checks that a path was
     * actually given.
     */
    val mediaPath: String = builder.mediaPath.orEmpty()
    val shareId: String? = builder.shareId
    /**
     * toList copies, so hashtags added to the Builder after build do not reach this request.
     */
    val hashtags: List<String> = builder.hashtags.toList()
    val microAppInfo: MicroAppInfo? = builder.microAppInfo
    val backgroundBaseColor: Int? = builder.backgroundBaseColor
    val backgroundComplementaryColor: Int? = builder.backgroundComplementaryColor
    val target: Target = builder.target

    class Builder() {
        /**
         * Defaults to an image with no path, so the no-argument builder needs image, video or
         * setMediaPath to carry media.
         */
        internal var mediaType: Int = MEDIA_TYPE_IMAGE
        internal var mediaPath: String? = null
        internal var shareId: String? = null
        internal val hashtags = ArrayList<String>()
        internal var microAppInfo: MicroAppInfo? = null
        internal var backgroundBaseColor: Int? = null
        internal var backgroundComplementaryColor: Int? = null
        internal var target: Target = Target.DAILY

        /**
         * Any Int is accepted as the media type; nothing limits it to the two constants.
         */
        constructor(mediaType: Int, mediaPath: String) : this() {
            this.mediaType = mediaType
            this.mediaPath = mediaPath
        }

        fun setMediaType(mediaType: Int): Builder = apply {
            this.mediaType = mediaType
        }

        fun setMediaPath(mediaPath: String?): Builder = apply {
            this.mediaPath = mediaPath
        }

        /**
         * image and video set type and path in one call, so the two cannot fall out of step.
         */
        fun image(mediaPath: String?): Builder = apply {
            this.mediaType = MEDIA_TYPE_IMAGE
            this.mediaPath = mediaPath
        }

        fun video(mediaPath: String?): Builder = apply {
            this.mediaType = MEDIA_TYPE_VIDEO
            this.mediaPath = mediaPath
        }

        fun setShareId(shareId: String?): Builder = apply {
            this.shareId = shareId
        }

        /**
         * Appends after trimming; blank or null tags are skipped, and duplicates are kept.
         */
        fun addHashtag(hashtag: String?): Builder = apply {
            val value = hashtag?.trim().orEmpty()
            if (value.isNotEmpty()) {
                hashtags.add(value)
            }
        }

        /**
         * Replaces the whole list; passing null or an all-blank list clears it.
         */
        fun setHashtags(hashtags: List<String>?): Builder = apply {
            this.hashtags.clear()
            (hashtags ?: emptyList())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { this.hashtags.add(it) }
        }

        fun setMicroAppInfo(microAppInfo: MicroAppInfo?): Builder = apply {
            this.microAppInfo = microAppInfo
        }

        fun setBackgroundColors(baseColor: Int?, complementaryColor: Int?): Builder = apply {
            this.backgroundBaseColor = baseColor
            this.backgroundComplementaryColor = complementaryColor
        }

        fun daily(): Builder = setTarget(Target.DAILY)

        fun publish(): Builder = setTarget(Target.PUBLISH)

        /**
         * Null falls back to DAILY, the same as the builder's default.
         */
        fun setTarget(target: Target?): Builder = apply {
            this.target = target ?: Target.DAILY
        }

        /**
         * true maps to DAILY and false to PUBLISH; because daily, publish and setTarget write the
         * same field, whichever is called last wins.
         */
        @Deprecated("请使用 daily() 或 publish() 表达分享目标。", ReplaceWith("if (shareToDaily) daily() else publish()"))
        fun setShareToDaily(shareToDaily: Boolean): Builder = apply {
            this.target = if (shareToDaily) Target.DAILY else Target.PUBLISH
        }

        fun build(): DouyinShareRequest = DouyinShareRequest(this)
    }
}
