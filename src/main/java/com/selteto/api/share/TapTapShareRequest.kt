/*
 * Collects share fields through chained Builder setters and turns them into an immutable request
 * when build is called. The private constructor reads the Builder's internal fields and normalises
 * them. Each string is trimmed, and a blank or null value becomes null. The image list is copied
 * with only its non-empty entries kept. Setters can be called in any order, and the last call for
 * a field wins.
 */
package com.selteto.api.share

class TapTapShareRequest private constructor(builder: Builder) {
    /**
     * Trimming first and then applying takeIf maps null, "" and "   " to null, while " Hi "
     * becomes "Hi". The same rule holds for each string field below.
     */
    val title: String? = builder.title?.trim()?.takeIf { it.isNotEmpty() }
    val text: String? = builder.text?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * map and filter build a new list, so editing the Builder after build does not change this
     * request.
     */
    val imagePaths: List<String> = builder.imagePaths.map { it.trim() }.filter { it.isNotEmpty() }
    val hashtagIds: String? = builder.hashtagIds?.trim()?.takeIf { it.isNotEmpty() }
    val groupLabelId: String? = builder.groupLabelId?.trim()?.takeIf { it.isNotEmpty() }
    val failUrl: String? = builder.failUrl?.trim()?.takeIf { it.isNotEmpty() }

    class Builder() {
        /**
         * Only seeds text. Text is still trimmed and blank-checked at build time.
         */
        constructor(text: String) : this() {
            setText(text)
        }

        internal var title: String? = null
        internal var text: String? = null
        /**
         * Holds only trimmed, non-empty paths, because both methods that add to it filter first.
         */
        internal val imagePaths = ArrayList<String>()
        internal var hashtagIds: String? = null
        internal var groupLabelId: String? = null
        internal var failUrl: String? = null

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setText(text: String?): Builder {
            this.text = text
            return this
        }

        fun addImagePath(imagePath: String?): Builder {
            // Null or blank input is skipped silently, leaving the list as it was.
            imagePath?.trim()?.takeIf { it.isNotEmpty() }?.let { imagePaths.add(it) }
            return this
        }

        /**
         * Replaces the whole list with at most one path. A null or blank argument leaves the list
         * empty.
         */
        fun setImagePath(imagePath: String?): Builder {
            imagePaths.clear()
            addImagePath(imagePath)
            return this
        }

        fun setImagePaths(imagePaths: List<String>?): Builder {
            this.imagePaths.clear()
            // A null list clears all paths. For example, listOf(" a ", "") leaves ["a"].
            this.imagePaths.addAll((imagePaths ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() })
            return this
        }

        fun image(imagePath: String?): Builder {
            return setImagePath(imagePath)
        }

        fun setHashtagIds(hashtagIds: String?): Builder {
            this.hashtagIds = hashtagIds
            return this
        }

        fun setGroupLabelId(groupLabelId: String?): Builder {
            this.groupLabelId = groupLabelId
            return this
        }

        fun setFailUrl(failUrl: String?): Builder {
            this.failUrl = failUrl
            return this
        }

        fun setUrl(url: String?): Builder {
            // Writes the same field as setFailUrl, so whichever of the two is called last wins.
            return setFailUrl(url)
        }

        /**
         * Each call snapshots the current Builder state, so one Builder can produce several
         * requests.
         */
        fun build(): TapTapShareRequest {
            return TapTapShareRequest(this)
        }
    }
}
