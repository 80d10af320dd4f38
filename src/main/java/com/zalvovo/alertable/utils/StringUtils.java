/*
 * String helpers: log tags cut to the platform's 23-character limit, resources read in a chosen
 * language through a copied Configuration, word capitalization, Markdown rendered to HTML with
 * commonmark, removal of trailing whitespace, and a substring test against a list.
 */
package com.zalvovo.alertable.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.Locale;

public class StringUtils {

    /**
     * Log tags may be at most 23 characters.
     */
    public static String getTAG(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    /**
     * The string in the given language ("en", "fr", ...), whatever the device's language.
     */
    public static String getLocalizedString(Context context, String language, int resId) {
        // The Configuration is copied, so the context's own configuration is not changed by
        // setLocale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    /**
     * "tornado warning" becomes "Tornado Warning".
     */
    public static String capitalizeWords(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            // Only the first character after whitespace, or at the start, is upper-cased; the rest
            // stay as they are. So "snow  squall" gives "Snow  Squall", and "UV index" stays "UV
            // Index".
            result.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /**
     * Instruction text is Markdown: lines starting with "- " or "1. " become lists.
     */
    public static String formatInstructions(String instruction) {
        // A new parser and renderer are built on each call; the result is an HTML string.
        return HtmlRenderer.builder().build().render(Parser.builder().build().parse(instruction));
    }

    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        int end = text.length();
        // Moves end back over whitespace at the tail, so "abc \n" gives "abc" and an
        // all-whitespace text gives an empty sequence.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    public static boolean stringContainsAny(String text, String[] items) {
        for (String item : items) {
            // Null or empty items are skipped, so they never count as a match.
            if (!TextUtils.isEmpty(item) && text.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
