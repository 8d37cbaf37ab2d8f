/*
 * Gathers optional text, image paths, a source label and two numeric business identifiers through
 * a chained Builder, then fixes them into a read-only request. Cleanup happens in two layers: the
 * builder trims image paths and drops blank ones as they arrive. The private constructor then
 * turns blank text or source into null, so a built request never holds whitespace-only strings.
 */
package com.selteto.api.share

class BilibiliShareRequest private constructor(builder: Builder) {
    /**
     * Whitespace-only input becomes null rather than an empty string. For example, "  " gives null
     * and " hi " gives "hi".
     */
    val inputContent: String? = builder.inputContent?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * map and filter build a new list, so later edits to the same Builder do not change an already
     * built request.
     */
    val imagePaths: List<String> = builder.imagePaths
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    val from: String? = builder.from?.trim()?.takeIf { it.isNotEmpty() }
    val shareBizId: Long = builder.shareBizId
    val shareBizType: Int = builder.shareBizType

    class Builder() {
        internal var inputContent: String? = null
        internal val imagePaths = ArrayList<String>()
        internal var from: String? = null
        internal var shareBizId: Long = 0L
        internal var shareBizType: Int = 0

        /**
         * A null-free shortcut for a single image; a blank path is dropped, leaving the list
         * empty.
         */
        constructor(imagePath: String) : this() {
            addImagePath(imagePath)
        }

        fun setInputContent(inputContent: String?): Builder = apply {
            this.inputContent = inputContent
        }

        fun setText(text: String?): Builder = setInputContent(text)

        fun addImagePath(imagePath: String?): Builder = apply {
            val value = imagePath?.trim().orEmpty()
            if (value.isNotEmpty()) {
                imagePaths.add(value)
            }
        }

        /**
         * Replaces all earlier paths, unlike addImagePath, which appends; a null or blank argument
         * leaves the list empty.
         */
        fun image(imagePath: String?): Builder = apply {
            imagePaths.clear()
            addImagePath(imagePath)
        }

        fun setImagePaths(imagePaths: List<String>?): Builder = apply {
            this.imagePaths.clear()
            (imagePaths ?: emptyList())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { this.imagePaths.add(it) }
        }

        fun setFrom(from: String?): Builder = apply {
            this.from = from
        }

        fun setShareBizId(shareBizId: Long): Builder = apply {
            this.shareBizId = shareBizId
        }

        fun setShareBizType(shareBizType: Int): Builder = apply {
            this.shareBizType = shareBizType
        }

        fun build(): BilibiliShareRequest = BilibiliShareRequest(this)
    }
}
