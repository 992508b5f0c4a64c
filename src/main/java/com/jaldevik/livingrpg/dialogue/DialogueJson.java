/*
 * The little JSON the AI client needs, written by hand so the plugin carries no JSON library.
 * write turns a request body built from maps, lists, strings, numbers, booleans and nulls into
 * JSON text. firstMessageContent parses a chat-completions response and returns
 * choices[0].message.content, throwing IOException when the text is not JSON or holds no such
 * string (an "error" object's message is included when the server sent one).
 */
package com.jaldevik.livingrpg.dialogue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the writer and the parser share nothing but MAX_DEPTH, which only the
 * parser checks.
 */
final class DialogueJson {
    /** Deeper nesting than this is refused rather than risking a stack overflow. */
    private static final int MAX_DEPTH = 256;

    private DialogueJson() {
    }

    /**
     * Entries come out in the map's own iteration order, so a LinkedHashMap keeps keys in
     * insertion order; nested maps and lists recurse with no depth limit on this side.
     */
    static String write(Map<String, Object> body) {
        StringBuilder out = new StringBuilder();
        writeValue(out, body);
        return out.toString();
    }

    static String firstMessageContent(String responseBody) throws IOException {
        // A null body is parsed as empty text, which fails in parseValue with "unexpected end"
        // instead of throwing a NullPointerException.
        Object root = new Parser(responseBody == null ? "" : responseBody).parseDocument();
        if (root instanceof Map<?, ?> object) {
            // Each step is an instanceof pattern, so a missing key, a wrong type or an empty
            // choices array falls through instead of throwing; a JSON null content also falls
            // through.
            if (object.get("choices") instanceof List<?> choices && !choices.isEmpty()
                    && choices.get(0) instanceof Map<?, ?> choice
                    && choice.get("message") instanceof Map<?, ?> message
                    && message.get("content") instanceof String content) {
                return content;
            }
            // The error object is only looked at after the content path fails, so a response
            // holding both returns the content.
            if (object.get("error") instanceof Map<?, ?> error && error.get("message") instanceof String text) {
                throw new IOException("AI response error: " + text);
            }
        }
        // Also reached when the root is an array, a string, a number or a literal.
        throw new IOException("AI response has no choices[0].message.content");
    }

    /**
     * Booleans print as true or false. Any type not matched here, such as an enum or a UUID,
     * becomes a JSON string of its toString.
     */
    private static void writeValue(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            writeString(out, text);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number number) {
            // JSON has no NaN or infinity.
            if ((value instanceof Double d && !Double.isFinite(d)) || (value instanceof Float f && !Float.isFinite(f))) {
                out.append("null");
            } else {
                // Number.toString is used as is; for example, the Double 1e-5 prints as 1.0E-5,
                // which is still a valid JSON number.
                out.append(number);
            }
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys are written through String.valueOf, so a non-string key becomes its text
                // and a null key becomes the string "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeValue(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> list) {
            out.append('[');
            boolean first = true;
            for (Object element : list) {
                if (!first) out.append(',');
                first = false;
                writeValue(out, element);
            }
            out.append(']');
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        // Characters outside the Basic Multilingual Plane pass through as their
                        // two surrogate chars.
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    /** Recursive-descent reader of one JSON value into Map, List, String, Double, Boolean or null. */
    private static final class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        /**
         * The text must hold exactly one value with only whitespace after it; for example, "{} x"
         * fails with "trailing text at 3".
         */
        Object parseDocument() throws IOException {
            Object value = parseValue(0);
            skipWhitespace();
            if (pos != text.length()) throw error("trailing text");
            return value;
        }

        private Object parseValue(int depth) throws IOException {
            // The root is read at depth 0 and every object or array reads its members at depth +
            // 1, so a value nested inside more than 256 containers is refused.
            if (depth > MAX_DEPTH) throw error("nesting too deep");
            skipWhitespace();
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            return switch (c) {
                case '{' -> parseObject(depth);
                case '[' -> parseArray(depth);
                case '"' -> parseString();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                // Anything not starting with a bracket, quote or literal letter is tried as a
                // number, and parseNumber reports the character when it is not one.
                default -> parseNumber();
            };
        }

        private Map<String, Object> parseObject(int depth) throws IOException {
            Map<String, Object> object = new LinkedHashMap<>();
            // Entered with pos on the opening brace, which this step skips.
            pos++;
            skipWhitespace();
            // peek yields '\0' at the end of the text, so an unterminated object fails in the key
            // or expect checks instead of reading past the end.
            if (peek() == '}') {
                pos++;
                return object;
            }
            while (true) {
                skipWhitespace();
                // After a comma a key is required, so a trailing comma such as {"a":1,} fails with
                // "expected a key".
                if (peek() != '"') throw error("expected a key");
                String key = parseString();
                skipWhitespace();
                expect(':');
                // A repeated key overwrites the earlier entry, so the last occurrence wins.
                object.put(key, parseValue(depth + 1));
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return object;
                }
            }
        }

        private List<Object> parseArray(int depth) throws IOException {
            List<Object> array = new ArrayList<>();
            pos++;
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return array;
            }
            while (true) {
                // After a comma a value is required; for example, in "[1,]" the ']' reaches
                // parseNumber and fails as "unexpected character ']'".
                array.add(parseValue(depth + 1));
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return array;
                }
            }
        }

        private String parseString() throws IOException {
            // Entered on the opening quote; returns on the first unescaped quote, leaving pos just
            // after it.
            pos++;
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash as the final character breaks out to the unterminated-string error.
                if (pos >= text.length()) break;
                char escape = text.charAt(pos++);
                switch (escape) {
                    case '"', '\\', '/' -> out.append(escape);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw error("bad unicode escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException exception) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
            throw error("unterminated string");
        }

        private Double parseNumber() throws IOException {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            // pos is still inside the text here, because parseValue rejects the end of input
            // before dispatching.
            if (start == pos) throw error("unexpected character '" + text.charAt(pos) + "'");
            try {
                // The scan takes any run of these characters in any order, so Double.valueOf
                // decides validity; for example, "1.2.3" fails as "bad number".
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException exception) {
                throw error("bad number");
            }
        }

        private Object literal(String word, Object value) throws IOException {
            // Only the word itself is checked, not what follows it, so "truex" leaves the x
            // behind, and the caller then fails on it as trailing text or a missing separator.
            if (!text.startsWith(word, pos)) throw error("unexpected word");
            pos += word.length();
            return value;
        }

        private void expect(char c) throws IOException {
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        private char peek() {
            // Returning '\0' at the end lets callers compare the next character without a separate
            // bounds check.
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipWhitespace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        private IOException error(String what) {
            // The message names the reason and the character offset where reading stopped; it
            // reaches callers of firstMessageContent as an IOException.
            return new IOException("Malformed AI response JSON (" + what + " at " + pos + ")");
        }
    }
}
