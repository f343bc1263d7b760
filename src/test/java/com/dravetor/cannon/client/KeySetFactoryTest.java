/*
 * Writes every field type through the key setters and reads it back through KVSet getters. It also
 * checks the byte layout of a key array: keys lie back to back in one big-endian buffer. Setters
 * that do not match the schema, and indexes past the end, are refused.
 */
package com.dravetor.cannon.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dravetor.cannon.client.contract.IKeySet;
import com.dravetor.cannon.client.contract.IKeySetArray;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeySetFactoryTest {

    /**
     * Eight fields: each of the four types once as a scalar and once as an array of two, so every
     * setter has a field to match.
     */
    private static final KVSchema SCHEMA = new KVSchema("{\"key\": ["
            + "{\"name\": \"a\", \"type\": \"i32\"}, {\"name\": \"b\", \"type\": \"i64\"},"
            + " {\"name\": \"c\", \"type\": \"float\"}, {\"name\": \"d\", \"type\": \"double\"},"
            + " {\"name\": \"e\", \"type\": \"i32[2]\"}, {\"name\": \"f\", \"type\": \"i64[2]\"},"
            + " {\"name\": \"g\", \"type\": \"float[2]\"}, {\"name\": \"h\", \"type\": \"double[2]\"}], \"value\": []}");

    @Test
    public void fillsKeysInSchemaOrderBigEndian() throws Exception {
        IKeySetArray keys = new KeySetFactory(SCHEMA).getKeySetArray(2);
        IKeySet key = keys.getKey(1);
        key.setInt(0, 7);
        key.setLong(1, 8L);
        key.setFloat(2, 1.5f);
        key.setDouble(3, 2.5);
        key.setIntArray(4, new int[]{1, 2});
        key.setLongArray(5, new long[]{3L, 4L});
        key.setFloatArray(6, new float[]{5f, 6f});
        key.setDoubleArray(7, new double[]{7.0, 8.0});

        // Keys from KeySetFactory are KVSets, which gives access to the getters.
        KVSet set = (KVSet) key;
        assertEquals(7, set.getInt(0));
        assertEquals(8L, set.getLong(1));
        assertEquals(1.5f, set.getFloat(2), 0f);
        assertEquals(2.5, set.getDouble(3), 0);
        assertArrayEquals(new int[]{1, 2}, set.getIntArray(4));
        assertArrayEquals(new long[]{3L, 4L}, set.getLongArray(5));
        assertArrayEquals(new float[]{5f, 6f}, set.getFloatArray(6), 0f);
        assertArrayEquals(new double[]{7.0, 8.0}, set.getDoubleArray(7), 0);

        // the second key starts right after the first one, and the first stays blank
        ByteBuffer payload = ((KVSetArray) keys).getPayload();
        int size = set.getTotalSize();
        // One key takes 4 + 8 + 4 + 8 + 8 + 16 + 8 + 16 = 72 bytes.
        assertEquals(4 + 8 + 4 + 8 + 8 + 16 + 8 + 16, size);
        // Key 1 starts at byte 72. ByteBuffer reads big-endian by default, so reading 7 back shows
        // the int was written big-endian.
        assertEquals(7, payload.getInt(size));
        // Field 1 follows field 0 right after its 4 bytes, at 72 + 4 = 76.
        assertEquals(8L, payload.getLong(size + 4));
        assertEquals(0, payload.getInt(0));
    }

    @Test
    public void refusesSetterNotMatchingSchemaOrIndexPastArray() throws Exception {
        KeySetFactory factory = new KeySetFactory(SCHEMA);
        IKeySet key = factory.getKeySet();
        // Field 0 is i32, so a long setter is refused.
        assertThrows(IllegalArgumentException.class, () -> key.setLong(0, 1L));
        // Field 4 is an array, so a scalar setter is refused.
        assertThrows(IllegalArgumentException.class, () -> key.setInt(4, 1));
        // An array setter on scalar field 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> key.setIntArray(0, new int[]{1}));
        // Indexes run from 0 to 7, so index 8 is refused.
        assertThrows(IllegalArgumentException.class, () -> key.setDouble(8, 1.0));
        // An array of two keys has indexes 0 and 1 only.
        assertThrows(IllegalArgumentException.class, () -> factory.getKeySetArray(2).getKey(2));
    }
}
