package com.pelvitec.util.text;

import java.nio.charset.StandardCharsets;

/**
 * Encodes header text as RFC 2047 encoded words when it holds more than printable ASCII. Words are
 * separated by spaces so that the caller can fold the header between them.
 */
public class HeaderEncoder {

    private static final int MAX_WORD = 75;
    private static final String PREFIX = "=?UTF-8?" + WordEncoding.B + "?";

    public static String encode(String text, TokenType type, int usedCharacters) {
        if (!needsEncoding(text, type)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        // room for base64 of whole 3-byte groups in a word of at most MAX_WORD characters
        int maxBytes = (MAX_WORD - PREFIX.length() - 2) / 4 * 3;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int bytes = 0;
            while (end < text.length()) {
                int cp = text.codePointAt(end);
                int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + len > maxBytes && end > start) {
                    break;
                }
                bytes += len;
                end += Character.charCount(cp);
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            byte[] chunk = text.substring(start, end).getBytes(StandardCharsets.UTF_8);
            sb.append(PREFIX).append(Base64.encodeToString(chunk, 2)).append("?=");
            start = end;
        }
        return sb.toString();
    }

    /**
     * Text outside printable ASCII needs encoding; a phrase also when it could read as an
     * encoded word.
     */
    private static boolean needsEncoding(String text, TokenType type) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch < 0x20 && ch != '\t') || ch > 0x7e) {
                return true;
            }
        }
        return type == TokenType.WORD_ENTITY && text.contains("=?");
    }
}
