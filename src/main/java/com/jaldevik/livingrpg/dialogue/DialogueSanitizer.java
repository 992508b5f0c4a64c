/*
 * Cleans free text on its way into and out of the AI. forPrompt makes player- or memory-supplied
 * text safe to place inside a prompt: one line, no colour codes, no angle brackets that could
 * close the prompt's tags. aiReply turns a model answer into one plain spoken line: it drops the
 * NPC's own "Name:" label, wrapping quotes, markdown and colour codes, and cuts long answers at a
 * sentence or word end. plain reduces any chat line to bare text for speech bubbles. Every method
 * returns an empty string for null input and never returns more than maxChars characters.
 */
package com.jaldevik.livingrpg.dialogue;

import java.util.Locale;
import java.util.regex.Pattern;

final class DialogueSanitizer {
    /** Section-sign codes (§a, §l...) and the ampersand form the plugin writes (&a, &l...). */
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[§&][0-9a-fk-orx]");
    /** Control characters other than line breaks and tabs, which are turned into spaces first. */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\p{Cf}&&[^\\r\\n\\t]]");
    private static final Pattern LINE_BREAKS = Pattern.compile("[\\r\\n\\t\\u2028\\u2029]+");
    private static final Pattern SPACES = Pattern.compile("\\s{2,}");
    /** Markdown emphasis, code and strike marks, heading hashes at the start and list bullets. */
    private static final Pattern MARKDOWN = Pattern.compile("(\\*{1,3}|_{2,3}|`+|~~|^#{1,6}\\s+|^[-*+]\\s+)");
    private static final String OPENING_QUOTES = "\"'“‘«„`";
    private static final String CLOSING_QUOTES = "\"'”’»“`";

    private DialogueSanitizer() {
    }

    /** Text placed inside a prompt: one line, no codes, no '<' or '>'. */
    static String forPrompt(String text, int maxChars) {
        if (text == null) return "";
        String clean = oneLine(text);
        clean = clean.replace('<', '(').replace('>', ')');
        clean = SPACES.matcher(clean).replaceAll(" ").trim();
        return hardCut(clean, maxChars);
    }

    /**
     * A model answer as one spoken line. For example, with npcName "Bob", the raw answer
     * "**Bob:** \"Fine crops today!\"" becomes "Fine crops today!".
     */
    static String aiReply(String raw, String npcName, int maxChars) {
        if (raw == null) return "";
        String clean = oneLine(raw);
        clean = MARKDOWN.matcher(clean.trim()).replaceAll("");
        clean = SPACES.matcher(clean).replaceAll(" ").trim();
        // The label and the quotes can wrap each other ("Bob: \"Hi\"" or "\"Bob: Hi\""), so both
        // are removed until neither is left.
        String before;
        do {
            before = clean;
            clean = stripSpeaker(clean, npcName);
            clean = stripQuotes(clean);
        } while (!clean.equals(before));
        return cutAtBoundary(clean, maxChars);
    }

    /** Bare text for speech bubbles: one line, no codes, cut at a word end. */
    static String plain(String text, int maxChars) {
        if (text == null) return "";
        String clean = oneLine(text);
        clean = SPACES.matcher(clean).replaceAll(" ").trim();
        return cutAtBoundary(clean, maxChars);
    }

    /** One line without control characters or colour codes, as every caller wants it. */
    private static String oneLine(String text) {
        String clean = LINE_BREAKS.matcher(text).replaceAll(" ");
        clean = CONTROL.matcher(clean).replaceAll("");
        return COLOR_CODES.matcher(clean).replaceAll("");
    }

    /** Removes "Name:" or "Name -" at the start, ignoring case. */
    private static String stripSpeaker(String text, String npcName) {
        if (npcName == null || npcName.isBlank()) return text;
        String name = npcName.trim();
        if (text.length() <= name.length()
                || !text.substring(0, name.length()).toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
            return text;
        }
        String rest = text.substring(name.length()).stripLeading();
        if (rest.startsWith(":") || rest.startsWith("-") || rest.startsWith("—")) {
            return rest.substring(1).trim();
        }
        return text;
    }

    /** Removes one pair of quotes wrapping the whole text, or a lone opening double quote. */
    private static String stripQuotes(String text) {
        if (text.isEmpty() || OPENING_QUOTES.indexOf(text.charAt(0)) < 0) return text;
        String inner = text.substring(1);
        if (!inner.isEmpty() && CLOSING_QUOTES.indexOf(inner.charAt(inner.length() - 1)) >= 0) {
            char close = inner.charAt(inner.length() - 1);
            inner = inner.substring(0, inner.length() - 1);
            // "Hi" she said "bye" starts and ends with quotes without being wrapped in one pair.
            if (inner.indexOf(text.charAt(0)) >= 0 || inner.indexOf(close) >= 0) return text;
        } else if (text.charAt(0) == '\'' || inner.indexOf(text.charAt(0)) >= 0) {
            // An apostrophe ('Tis) or a quote that closes inside the text ("Hi" she said) belongs
            // to the text.
            return text;
        }
        return inner.trim();
    }

    /**
     * Keeps whole sentences when the last sentence end lies in the second half of the limit;
     * otherwise cuts at the last space and adds an ellipsis; a single long word is cut hard.
     */
    private static String cutAtBoundary(String text, int maxChars) {
        int max = Math.max(0, maxChars);
        if (text.length() <= max) return text;
        for (int i = max - 1; i >= max / 2 && i > 0; i--) {
            char c = text.charAt(i);
            if ((c == '.' || c == '!' || c == '?' || c == '…') && Character.isWhitespace(text.charAt(i + 1))) {
                return text.substring(0, i + 1).trim();
            }
        }
        // The space must leave room for the ellipsis, so the result stays within max.
        int space = max >= 2 ? text.lastIndexOf(' ', max - 1) : -1;
        if (space > 0) {
            String words = stripTrailingPunctuation(text.substring(0, space));
            if (!words.isEmpty()) return words + "…";
        }
        return hardCut(text, max);
    }

    private static String stripTrailingPunctuation(String text) {
        int end = text.length();
        while (end > 0 && ",;:-".indexOf(text.charAt(end - 1)) >= 0) end--;
        return text.substring(0, end).trim();
    }

    /** Cuts at max characters without splitting a surrogate pair. */
    private static String hardCut(String text, int maxChars) {
        int max = Math.max(0, maxChars);
        if (text.length() <= max) return text;
        if (max > 0 && Character.isHighSurrogate(text.charAt(max - 1))) max--;
        return text.substring(0, max).trim();
    }
}
