/*
 * Encodes and decodes Base64 with the bundled encoder, turning decode failures into
 * SYNONORException, and checks whether text has Base64 shape.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.util.Strings;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.util.regex.Pattern;

/**
 * Base64编解码工具类
 */
public class Base64Util {

    /**
     * Base64字符集, 末尾最多两个'='
     */
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        try {
            return Base64.decode(data);
        } catch (Exception e) {
            throw new SYNONORException("Base64解码发生异常", e);
        }
    }

    public static byte[] decode(String data) {
        return decode(Strings.toByteArray(data));
    }

    /**
     * 是否为Base64编码文本, 允许换行
     *
     * @param str 文本
     * @return true为Base64编码
     */
    public static boolean isBase64(String str) {
        String text = str.replace("\r", "").replace("\n", "");
        // Line breaks are removed first; "QUJD" (4 chars) passes, "QUJDRA" fails on its length of
        // 6, and an empty string fails because the pattern needs at least one character.
        return text.length() % 4 == 0 && BASE64.matcher(text).matches();
    }
}
