/*
 * Turns chat text into accent-free, lowercase word tokens and matches phrases, affirmed words,
 * exit messages and NPC names against them. An instance built by of keeps the token list plus a
 * space-padded joined form, so any can test whole-phrase containment with a plain substring
 * search. anyAffirmed walks the tokens and rejects a match that has a negation within the four
 * words before it. The static helpers normalize, compact and tokens back ConversationTracker's
 * addressee choice through addressesNpc or mentionsNpc. stripAddress removes the NPC's name before
 * the rest of the message is used.
 */
package com.jaldevik.livingrpg.listener;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tokenises chat messages so keyword matching is word-exact and
 * accent/case-insensitive.
 */
final class ChatWords {

    /** Words that signal a message is ending the conversation, not quest intent. */
    private static final String[] EXIT_WORDS = {"adios", "bye", "goodbye", "cancel", "cancelar", "salir"};

    private final List<String> words;
    private final String joined;

    private ChatWords(List<String> words) {
        this.words = words;
        // Spaces on both ends let any match a phrase at the very start or end while still
        // requiring word boundaries: " bye " is found in " ok bye " but not in " byebye ".
        this.joined = " " + String.join(" ", words) + " ";
    }

    static ChatWords of(String message) {
        return new ChatWords(tokens(message));
    }

    /** Whether any of the given phrases occur in the message as whole words/phrases. */
    boolean any(String... phrases) {
        for (String phrase : phrases) {
            // Phrases are tokenized like the message, so "good-bye" becomes "good bye". A phrase
            // with no letters or digits yields no tokens and is skipped.
            List<String> needle = tokens(phrase);
            if (!needle.isEmpty() && joined.contains(" " + String.join(" ", needle) + " ")) {
                return true;
            }
        }
        return false;
    }

    /** Like {@link #any}, but a word that appears only in a negated clause does not count. */
    boolean anyAffirmed(String... words) {
        for (String word : words) {
            String token = normalize(word);
            for (int index = 0; index < this.words.size(); index++) {
                // Any one unnegated occurrence is enough, so a word that is negated once and
                // affirmed later still counts.
                if (this.words.get(index).equals(token) && !negatedAt(index)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean negatedAt(int index) {
        // Only the four tokens before the word are examined. In "i do not want a quest", "quest"
        // sits at index 5, indexes 1 to 4 are checked, and "not" at index 2 negates it.
        int start = Math.max(0, index - 4);
        for (int i = start; i < index; i++) {
            String word = words.get(i);
            if (NEGATIONS.contains(word)) {
                // "no" only negates when it is actually negating: in "no tienes
                // objetivo para mi?" the no modifies "tienes", it is not a quest refusal.
                if (word.equals("no") && isQuestionAfterNo(i)) {
                    continue;
                }
                return true;
            }
            // contractions: "don" + "t", "doesn" + "t", "won" + "t"
            if (CONTRACTED_NEGATIONS.contains(word) && i + 1 < this.words.size()
                    && this.words.get(i + 1).equals("t")) {
                return true;
            }
        }
        return false;
    }

    /** "no tienes ..."/"no me das/tendras ..." is a question about the player, not a refusal. */
    private boolean isQuestionAfterNo(int noIndex) {
        // One "me" or "te" between "no" and the verb is skipped, so in "no me das" the verb
        // checked is "das".
        int next = noIndex + 1;
        if (next < words.size() && (words.get(next).equals("me") || words.get(next).equals("te"))) {
            next++;
        }
        return next < words.size() && QUESTION_VERBS_AFTER_NO.contains(words.get(next));
    }

    private static final Set<String> NEGATIONS = Set.of(
            "no", "not", "dont", "doesnt", "wont", "never", "nope", "nah",
            "without", "nunca", "jamas", "ninguna", "ninguno", "ningun", "sin", "ni");

    /** Part of the contractions "don't"/"doesn't"/"won't" once split into tokens. */
    private static final Set<String> CONTRACTED_NEGATIONS =
            Set.of("don", "doesn", "won");

    private static final Set<String> QUESTION_VERBS_AFTER_NO = Set.of(
            "tienes", "tendras", "tendrias", "hay", "habra", "habria",
            "das", "darias", "puedes", "podrias", "ofreces");

    int size() {
        return words.size();
    }

    /** A short message made only of something goodbye-shaped ends the conversation. */
    boolean isExit() {
        // The three-word cap stops a longer message that merely contains "bye" from ending the
        // conversation. An empty message is never an exit.
        return !words.isEmpty() && words.size() <= 3 && any(EXIT_WORDS);
    }

    static String normalize(String text) {
        // NFD splits an accented letter into its base letter plus a combining mark, and removing
        // \p{M} drops the mark, so "Adiós" becomes "adios".
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    static String compact(String text) {
        // Also drops spaces, punctuation and any non-Latin letters, so "Gate-Keeper" and "gate
        // keeper" both compact to "gatekeeper".
        return normalize(text).replaceAll("[^a-z0-9]", "");
    }

    static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        // Splits on runs of characters that are neither letters nor digits. The empty leading
        // token produced by text that starts with punctuation is filtered out.
        for (String token : normalize(text).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Strict addressing: the message starts with the NPC's name (optionally
     * after "@"), or contains an "@name" word.
     */
    static boolean addressesNpc(String message, String name) {
        String needle = compact(name);
        // A name that compacts to fewer than two characters is never addressed, which keeps
        // one-letter names from matching most messages.
        if (needle.length() < 2) {
            return false;
        }
        String msg = message.startsWith("@") ? message.substring(1) : message;
        String start = normalize(name);
        // The character after the name must be non-alphanumeric, or the message must end there. So
        // an NPC named "gate" is addressed by "gate, hello" but not by "gatekeeper hello".
        if (!start.isEmpty() && msg.startsWith(start)
                && (msg.length() == start.length() || !Character.isLetterOrDigit(msg.charAt(start.length())))) {
            return true;
        }
        // Words are split on whitespace only, so "@gate," still matches because compact strips the
        // trailing comma.
        for (String word : message.split("\\s+")) {
            if (word.startsWith("@") && compact(word).equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /** Legacy substring matching. */
    static boolean mentionsNpc(String message, String compactMessage, String name) {
        String compactName = compact(name);
        // Substring test on the compacted message: a name of at least three characters matches
        // anywhere, even inside a longer word.
        if (compactName.length() >= 3 && compactMessage.contains(compactName)) {
            return true;
        }
        for (String word : message.split("\\s+")) {
            String compactWord = compact(word);
            // Per word, either an exact compact match counts, or a prefix relation in either
            // direction where the word has at least four characters. For example, the word "gatek"
            // matches the name "gatekeeper".
            if (compactWord.length() >= 3 && compactName.length() >= 3
                    && (compactWord.equals(compactName)
                    || compactWord.length() >= 4
                    && (compactName.startsWith(compactWord) || compactWord.startsWith(compactName)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an accent/case-insensitive address (an "@name" word or a leading
     * name) from the tokenized message and returns the remaining words.
     *
     * @param greeting also removes the name where it appears later in the message
     */
    static String stripAddress(String message, String name, boolean greeting) {
        List<String> remaining = new ArrayList<>(tokens(message));
        List<String> nick = tokens(name);
        if (nick.isEmpty() || remaining.isEmpty()) {
            return String.join(" ", remaining);
        }
        String compactName = compact(name);
        boolean handled = false;
        String normalized = normalize(message);
        // An "@name" word anywhere in the message triggers removal of the first run of the name's
        // tokens in the token list.
        for (String word : normalized.split("\\s+")) {
            if (word.startsWith("@") && compact(word).equals(compactName)) {
                removeSequence(remaining, nick, 0);
                handled = true;
                break;
            }
        }
        // Without an "@name" word, the name is removed only at the start, unless greeting allows a
        // match later in the message.
        if (!handled && startsWithSequence(remaining, nick, 0)) {
            removeSequence(remaining, nick, 0);
            handled = true;
        }
        if (!handled && greeting) {
            for (int i = 0; i + nick.size() <= remaining.size(); i++) {
                if (startsWithSequence(remaining, nick, i)) {
                    removeSequence(remaining, nick, i);
                    break;
                }
            }
        }
        return String.join(" ", remaining);
    }

    private static boolean startsWithSequence(List<String> words, List<String> sequence, int index) {
        if (index + sequence.size() > words.size()) {
            return false;
        }
        for (int i = 0; i < sequence.size(); i++) {
            if (!words.get(index + i).equals(sequence.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only the first matching run at or after from. It deletes at the same index
     * repeatedly because each removal shifts the later words left.
     */
    private static void removeSequence(List<String> words, List<String> sequence, int from) {
        for (int i = from; i + sequence.size() <= words.size(); i++) {
            if (startsWithSequence(words, sequence, i)) {
                for (int j = 0; j < sequence.size(); j++) {
                    words.remove(i);
                }
                return;
            }
        }
    }
}
