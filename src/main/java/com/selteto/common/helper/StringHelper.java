package com.selteto.common.helper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * 字符串工具
 *
 */
public class StringHelper {

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Mainland mobile numbers: 11 digits, "1" then 3-9.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Text that was encoded twice is decoded at most this many times.
     */
    private static final int MAX_DECODE_ROUNDS = 3;

    /**
     * 是否手机号（中国大陆 11 位手机号）
     */
    public static boolean isPhoneNumber(String phone) {
        if (phone == null) {
            return false;
        }
        // Only surrounding whitespace is trimmed, and the anchors reject any extra character. "
        // 13812345678 " matches; "12812345678" fails because its second digit is outside 3-9.
        return PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    /**
     * 字符串 MD5，32 位小写十六进制；相同输入得到相同结果，可直接用作文件名
     */
    public static String stringToMD5(String text) {
        // Null is hashed as the empty string, so null and "" give the same digest.
        String source = text == null ? "" : text;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            // An MD5 digest is 16 bytes, so the result is 32 hex characters.
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask drops the sign bits that >> copies in from a negative byte. For
                // example, (byte) 0xA5 is -91: -91 >> 4 & 0x0f is 10, giving 'a', and b & 0x0f is
                // 5, so the pair is "a5".
                builder.append(HEX_CHARS[(b >> 4) & 0x0f]);
                builder.append(HEX_CHARS[b & 0x0f]);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // MD5 is always present on Android; this keeps the result stable and file-safe anyway.
            return Integer.toHexString(source.hashCode());
        }
    }

    /**
     * 把 URL 编码（%E5%8D%8E）或 unicode 转义（\\u534e）的文本还原成可读文字。
     * 无法还原的部分保持原样；null 返回 ""。
     */
    public static String decodeReadableText(String text) {
        if (text == null) {
            return "";
        }
        String result = text;
        // A round that changes nothing ends the loop early. "%2541" becomes "%41", then "A", and
        // the third round leaves it as it is. Text encoded more than three times keeps its outer
        // layers.
        for (int i = 0; i < MAX_DECODE_ROUNDS; i++) {
            String decoded = decodePercent(decodeUnicodeEscapes(result));
            if (decoded.equals(result)) {
                break;
            }
            result = decoded;
        }
        // Trimming runs after decoding, so decoded edge spaces go too: "%20abc" gives "abc".
        return result.trim();
    }

    /**
     * Replaces each "\\uXXXX" with its char; malformed escapes stay as they are.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text.indexOf("\\u") < 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < length && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
                builder.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                builder.append(c);
                i++;
            }
        }
        return builder.toString();
    }

    /**
     * Decodes runs of "%XX" as UTF-8. A run that is not valid UTF-8 stays as it is. "+" is kept,
     * since device names can contain it.
     */
    private static String decodePercent(String text) {
        // Returns the same instance, which the equals check in decodeReadableText treats as no
        // change.
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        int length = text.length();
        while (i < length) {
            // Two characters must follow '%', so a trailing "%4" is copied unchanged.
            if (text.charAt(i) == '%' && i + 2 < length && isHex(text, i + 1, 2)) {
                int start = i;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Consecutive escapes are collected into one byte run, so a multi-byte character
                // decodes as a whole: "%C3%A9" gives 'é'.
                while (i + 2 < length && text.charAt(i) == '%' && isHex(text, i + 1, 2)) {
                    bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                try {
                    // A fresh decoder set to REPORT throws on bad bytes instead of inserting
                    // replacement characters.
                    builder.append(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray())));
                } catch (CharacterCodingException e) {
                    // The whole run is kept as text even if only part of it is invalid: "%41%FF"
                    // stays "%41%FF".
                    builder.append(text, start, i);
                }
            } else {
                builder.append(text.charAt(i));
                i++;
            }
        }
        return builder.toString();
    }

    /**
     * Character.digit accepts upper- and lower-case hex digits.
     */
    private static boolean isHex(String text, int start, int count) {
        if (start + count > text.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
