/*
 * Tests the SimpleJsonUtils helpers: reading a field from JSON given as a String or as UTF-8 bytes
 * in a ByteBuffer, what happens when the field is absent, and a round trip through silent
 * serialization.
 */
package com.dravetor.cannon.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class SimpleJsonUtilsTest {

    /**
     * Two string fields and one integer field let both extractors run on one document.
     */
    private static final String JSON = "{\"type\": \"env\", \"name\": \"executor\", \"port\": 2379}";

    @Test
    public void extractsFieldsFromStringAndBytes() {
        ByteBuffer bytes = ByteBuffer.wrap(JSON.getBytes(StandardCharsets.UTF_8));
        assertEquals("executor", SimpleJsonUtils.extractStringField(JSON, "name"));
        assertEquals("executor", SimpleJsonUtils.extractStringField(bytes, "name"));
        assertEquals(2379, SimpleJsonUtils.extractIntField(JSON, "port"));
        assertEquals(2379, SimpleJsonUtils.extractIntField(bytes, "port"));
    }

    @Test
    public void absentFieldGivesNullOrIsRefused() {
        ByteBuffer bytes = ByteBuffer.wrap(JSON.getBytes(StandardCharsets.UTF_8));
        assertNull(SimpleJsonUtils.extractStringField(JSON, "host"));
        assertNull(SimpleJsonUtils.extractStringField(bytes, "host"));
        // An int has no null, so a missing field is expected to throw instead.
        assertThrows(IllegalArgumentException.class, () -> SimpleJsonUtils.extractIntField(JSON, "host"));
        assertThrows(IllegalArgumentException.class, () -> SimpleJsonUtils.extractIntField(bytes, "host"));
    }

    @Test
    public void serializesAndDeserializesSilently() {
        ByteBuffer bytes = SimpleJsonUtils.silentlySerialize(Collections.singletonMap("port", 2379));
        String json = new String(bytes.array(), StandardCharsets.UTF_8);
        // Equality with a map holding Integer 2379 requires the parsed number to come back as an
        // Integer.
        assertEquals(Collections.singletonMap("port", 2379), SimpleJsonUtils.silentlyDeserialize(json, Map.class));
        // Truncated JSON must surface as an unchecked exception.
        assertThrows(RuntimeException.class, () -> SimpleJsonUtils.silentlyDeserialize("{", Map.class));
    }
}
