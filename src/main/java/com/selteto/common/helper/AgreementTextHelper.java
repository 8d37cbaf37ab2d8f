/*
 * Wraps an agreement title in the book-title marks 《》 unless it already has both; surrounding
 * whitespace is trimmed first. For example " 用户协议 " becomes "《用户协议》", while "《隐私政策》" stays as it
 * is. Null gives "".
 */
package com.selteto.common.helper;

import android.text.TextUtils;

/**
 * 协议文案工具类。
 *
 * <p>统一处理协议标题文案外层书名号。</p>
 */
public final class AgreementTextHelper {

    private static final String BOOK_TITLE_START = "《";
    private static final String BOOK_TITLE_END = "》";

    private AgreementTextHelper() {
    }

    /**
     * 统一给协议标题补上书名号。若已存在则保持不变。
     */
    public static String wrapWithBookTitleMarks(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return raw == null ? "" : raw;
        }

        String trimmed = raw.trim();
        // Both marks are needed to skip wrapping, so "《A" becomes "《《A》".
        if (trimmed.startsWith(BOOK_TITLE_START) && trimmed.endsWith(BOOK_TITLE_END)) {
            return trimmed;
        }
        return BOOK_TITLE_START + trimmed + BOOK_TITLE_END;
    }
}
