/*
 * Reads single fields out of JSON text or UTF-8 bytes by scanning for the quoted field name,
 * without building a tree, and converts whole objects with one shared Jackson mapper that ignores
 * unknown properties. Each extractor finds the first occurrence of the quoted name, walks to the
 * colon, then reads the value up to its closing quote or delimiter. The byte-level variants
 * compare delimiter byte sequences through match. A missing delimiter makes the scan run off the
 * end and throw an index exception rather than return.
 */
package com.dravetor.cannon.client.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Bytes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SimpleJsonUtils {
    private static final ObjectMapper OM = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final byte[] COLON = ":".getBytes(StandardCharsets.UTF_8);
    private static final byte[] QUOTE = "\"".getBytes(StandardCharsets.UTF_8);
    private static final byte[] COMMA = ",".getBytes(StandardCharsets.UTF_8);
    private static final byte[] RIGHT_BRACE = "}".getBytes(StandardCharsets.UTF_8);

    /**
     * 抽取json中的字符串，比如}, {"field_name": "field_value"}，这里只返回单纯的字符串 field_value
     * @param json different fields in json are separated by comma
     * @param fieldName for example, "name" in {"type": "env", "name": "executor"}
     * @return the text between the quotes after the field name, or null if the field name is absent or its value
     * is not a string
     */
    public static String extractStringField(String json, String fieldName) {
        int size = fieldName.length() + 2;
        // Example: in {"type": "env", "name": "executor"} with fieldName "name", the index lands
        // on the opening quote and size 6 moves it to the colon. The next loop stops at the quote
        // before executor, and the copy loop collects "executor".
        int index = json.indexOf("\"" + fieldName + "\"");
        if (index < 0) {
            return null;
        }
        index += size;
        while (json.charAt(index) != ':') {
            ++index;
        }
        while (json.charAt(index) != '"') {
            // Reaching a comma or closing brace before any quote means the value is not a string,
            // so null is returned.
            if (json.charAt(index) == ',' || json.charAt(index) == '}') {
                return null;
            }
            ++index;
        }
        ++index;
        StringBuilder sb = new StringBuilder();
        while (json.charAt(index) != '"') {
            sb.append(json.charAt(index++));
        }
        return sb.toString();
    }

    public static String extractStringField(ByteBuffer bb, String fieldName) {
        // The whole backing array is scanned regardless of the buffer's position and limit, so the
        // buffer must be array-backed, as those from silentlySerialize are.
        byte[] bytes = bb.array();
        byte[] target = ("\"" + fieldName + "\"").getBytes(StandardCharsets.UTF_8);
        int index = Bytes.indexOf(bytes, target);
        if (index < 0) {
            return null;
        }
        index += target.length;
        while (!match(bytes, index, COLON)) {
            ++index;
        }
        index += COLON.length;
        while (!match(bytes, index, QUOTE)) {
            if (match(bytes, index, COMMA) || match(bytes, index, RIGHT_BRACE)) {
                return null;
            }
            ++index;
        }
        index += QUOTE.length;
        int start = index;
        while (!match(bytes, index, QUOTE)) {
            ++index;
        }
        int end = index;
        byte[] fieldValueBytes = Arrays.copyOfRange(bytes, start, end);
        return new String(fieldValueBytes, StandardCharsets.UTF_8);
    }

    public static int extractIntField(String json, String fieldName) {
        int size = fieldName.length() + 2;
        int index = json.indexOf("\"" + fieldName + "\"");
        if (index < 0) {
            throw new IllegalArgumentException("can't find " + fieldName + " in " + json);
        }
        index += size;
        while (json.charAt(index) != ':') {
            ++index;
        }
        char c = json.charAt(index);
        while (c < '0' || c > '9') {
            ++index;
            c = json.charAt(index);
        }
        // The sign comes from the character just before the first digit: for "n": -12 the digits
        // give 12 and the preceding '-' makes it -12. Int arithmetic wraps on values beyond its
        // range.
        boolean negative = json.charAt(index - 1) == '-';
        int sum = 0;
        while (c >= '0' && c <= '9') {
            sum = sum * 10 + (c - '0');
            ++index;
            c = json.charAt(index);
        }
        return negative ? -sum : sum;
    }

    public static int extractIntField(ByteBuffer bb, String fieldName) {
        byte[] bytes = bb.array();
        byte[] target = ("\"" + fieldName + "\"").getBytes(StandardCharsets.UTF_8);
        int index = Bytes.indexOf(bytes, target);
        if (index < 0) {
            throw new IllegalArgumentException("can't find " + fieldName + " in "
                    + new String(bytes, StandardCharsets.UTF_8));
        }
        index += target.length;
        while (!match(bytes, index, COLON)) {
            ++index;
        }
        index += COLON.length;
        int start = index;
        // The value is everything up to the next comma or closing brace, trimmed, so "n": 7}
        // yields 7. Non-numeric or out-of-range text makes parseInt throw NumberFormatException.
        while (!match(bytes, index, COMMA) && !match(bytes, index, RIGHT_BRACE)) {
            ++index;
        }
        int end = index;
        byte[] fieldValueBytes = Arrays.copyOfRange(bytes, start, end);
        return Integer.parseInt(new String(fieldValueBytes, StandardCharsets.UTF_8).trim());
    }

    public static ByteBuffer silentlySerialize(Object object) {
        try {
            // ByteBuffer.wrap leaves the position at 0, and any Jackson failure is rethrown
            // unchecked.
            return ByteBuffer.wrap(OM.writeValueAsBytes(object));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T silentlyDeserialize(String json, Class<T> clazz) {
        try {
            return OM.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares son against father starting at index; when son runs past the end of father this
     * throws ArrayIndexOutOfBoundsException.
     */
    private static boolean match(byte[] father, int index, byte[] son) {
        for (int i = 0; i < son.length; ++i) {
            if (father[i + index] != son[i]) {
                return false;
            }
        }
        return true;
    }
}
