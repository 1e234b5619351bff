/*
 * Builds string literals that can be spliced into JavaScript calls or JSON request bodies. q wraps
 * a string in escaped double quotes and cut truncates it to a character limit; both turn null into
 * an empty result.
 */
package com.pelneza.app;

/** 字符串工具：拼进 JS 调用或请求 JSON 的字面量。 */
final class Js {

    private Js() {}

    /** 双引号字面量，JS 与 JSON 通用；null 记作空串。 */
    static String q(String s) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder(s.length() + 16).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** 最多保留 n 个字符。 */
    static String cut(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n);
    }
}
