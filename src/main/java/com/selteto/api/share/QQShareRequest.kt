/*
 * Holds the parameters for one QQ or QQ zone share, built in two stages. The Builder stores raw
 * nullable values through chained setters that each return the same builder, with alias setters
 * writing to the same fields. `build()` hands the builder to the private constructor, which copies
 * every string once, trimming it and turning blank text into null. An image path and an image URL
 * are never both kept in the builder: whichever was set last wins.
 */
package com.selteto.api.share

/** 第三方 QQ / QQ 空间分享请求。 QQ 与 QQ 空间的分享参数基本一致，区别在于目标投放位置。 */
class QQShareRequest
private constructor(
    builder: Builder,
) {
  /**
   * 分享目标。
   *
   * @property QQ 分享给 QQ 好友或群。
   * @property QZONE 发表到 QQ 空间。
   */
  enum class Target {
    QQ,
    QZONE
  }

  /** QQ / QQ 空间分享请求构建器。 */
  class Builder {
    internal var appId: String? = null
    /**
     * Defaults to QQ, and `setTarget(null)` resets it to QQ instead of storing null.
     */
    internal var target: Target = Target.QQ
    internal var title: String? = null
    internal var summary: String? = null
    internal var targetUrl: String? = null
    internal var imagePath: String? = null
    internal var imageUrl: String? = null
    internal var appName: String? = null

    constructor()

    /**
     * Goes through `image()`, so a builder made this way starts with a path and no image URL.
     */
    constructor(imagePath: String) {
      image(imagePath)
    }

    fun setAppId(appId: String?): Builder = apply { this.appId = appId }

    fun setTarget(target: Target?): Builder = apply { this.target = target ?: Target.QQ }

    fun qq(): Builder = setTarget(Target.QQ)

    fun qzone(): Builder = setTarget(Target.QZONE)

    fun setTitle(title: String?): Builder = apply { this.title = title }

    fun setSummary(summary: String?): Builder = apply { this.summary = summary }

    /**
     * Writes the same field as `setSummary`, so whichever of the summary, text or description
     * setters runs last wins.
     */
    fun setText(text: String?): Builder = setSummary(text)

    fun setDescription(description: String?): Builder = setSummary(description)

    fun setTargetUrl(targetUrl: String?): Builder = apply { this.targetUrl = targetUrl }

    fun setUrl(url: String?): Builder = setTargetUrl(url)

    /**
     * Clears the URL. For example, `imageUrl("u")` followed by `image("p")` leaves imagePath "p"
     * and imageUrl null.
     */
    fun image(imagePath: String?): Builder = apply {
      this.imagePath = imagePath
      this.imageUrl = null
    }

    fun setImagePath(imagePath: String?): Builder = image(imagePath)

    fun imageUrl(imageUrl: String?): Builder = apply {
      this.imageUrl = imageUrl
      this.imagePath = null
    }

    fun setImageUrl(imageUrl: String?): Builder = imageUrl(imageUrl)

    fun setAppName(appName: String?): Builder = apply { this.appName = appName }

    /**
     * The request's values are read at this moment, so later builder calls do not change a request
     * that was already built.
     */
    fun build(): QQShareRequest = QQShareRequest(this)
  }

  // Each string is normalized the same way, so "  " becomes null and " abc " becomes "abc".
  val appId: String? = builder.appId?.trim()?.takeIf(String::isNotEmpty)
  val target: Target = builder.target
  val title: String? = builder.title?.trim()?.takeIf(String::isNotEmpty)
  val summary: String? = builder.summary?.trim()?.takeIf(String::isNotEmpty)
  val targetUrl: String? = builder.targetUrl?.trim()?.takeIf(String::isNotEmpty)
  val imagePath: String? = builder.imagePath?.trim()?.takeIf(String::isNotEmpty)
  val imageUrl: String? = builder.imageUrl?.trim()?.takeIf(String::isNotEmpty)
  val appName: String? = builder.appName?.trim()?.takeIf(String::isNotEmpty)
}
