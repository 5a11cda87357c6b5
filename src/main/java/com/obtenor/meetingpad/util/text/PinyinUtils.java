package com.obtenor.meetingpad.util.text;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Pinyin of Chinese names, for sorting and for event names, through the ICU "Han-Latin"
 * transliteration (Android 10 and later; older systems keep the text as it is).
 */
public final class PinyinUtils {
    private static Transliterator transliterator;

    private PinyinUtils() {
    }

    public static boolean containsChinese(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') return true;
        }
        return false;
    }

    /** The text with its Chinese characters as toneless pinyin, syllables joined. */
    public static synchronized String getPingYin(String s) {
        if (s == null || !containsChinese(s) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return s;
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') {
                sb.append(transliterator.transliterate(String.valueOf(c)).replace(" ", ""));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The digits the text starts with ("" when it does not start with one). */
    public static String getLeadingNumber(String s) {
        if (s == null) return "";
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        return s.substring(0, i);
    }
}
