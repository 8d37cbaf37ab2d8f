/*
 * Splits a message template around its first "%1$s" so the caller can insert styled terms between
 * the two parts, or falls back to a given prefix and suffix.
 */
package com.selteto.ui.fragment

object AgreementConfirmMessageFormatter {

    private const val TERMS_PLACEHOLDER = "%1\$s"

    data class TemplateParts(
        val prefix: String,
        val suffix: String
    )

    fun resolveTemplateParts(
        template: String,
        fallbackPrefix: String,
        fallbackSuffix: String
    ): TemplateParts {
        /**
         * Example: "Read %1$s now" gives index 5, so the prefix is "Read " and the suffix is "
         * now".
         */
        val placeholderIndex = template.indexOf(TERMS_PLACEHOLDER)
        if (placeholderIndex < 0) {
            return TemplateParts(fallbackPrefix, fallbackSuffix)
        }
        return TemplateParts(
            prefix = template.substring(0, placeholderIndex),
            suffix = template.substring(placeholderIndex + TERMS_PLACEHOLDER.length)
        )
    }

    fun joinTermTexts(terms: List<String>, separator: String): String {
        return terms.filter { it.isNotBlank() }.joinToString(separator = separator)
    }
}
