/*
 * Checks how a schema JSON text becomes key and value terms with a name, a type, an array flag and
 * a byte size, and that an unknown type is refused.
 */
package com.dravetor.cannon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class KVSchemaTest {

    @Test
    public void readsEachTypeAndArraySize() {
        // The key has one scalar field and one i64 array of two; the value has a float array of
        // 128 and a scalar double.
        KVSchema schema = new KVSchema("{\"key\": [{\"name\": \"id\", \"type\": \"i32\"}, {\"name\": \"ts\", \"type\": \"i64[2]\"}],"
                + " \"value\": [{\"name\": \"embedding\", \"type\": \"float[128]\"}, {\"name\": \"score\", \"type\": \"double\"}]}");
        List<KVSchema.SchemaTerm> key = schema.getKeySchema();
        List<KVSchema.SchemaTerm> value = schema.getValueSchema();

        assertEquals("id", key.get(0).getName());
        assertEquals(KVSchema.SchemaTermType.I32, key.get(0).getType());
        assertFalse(key.get(0).isArray());
        assertEquals(4, key.get(0).getTypeSize());

        assertEquals(KVSchema.SchemaTermType.I64, key.get(1).getType());
        assertTrue(key.get(1).isArray());
        assertEquals(2, key.get(1).getArraySize());
        // The type size is the element size times the array size: an i64 array of 2 takes 8 × 2 =
        // 16 bytes.
        assertEquals(16, key.get(1).getTypeSize());

        assertEquals(KVSchema.SchemaTermType.FLOAT, value.get(0).getType());
        assertEquals(128, value.get(0).getArraySize());
        // A float array of 128 takes 4 × 128 = 512 bytes.
        assertEquals(512, value.get(0).getTypeSize());

        assertEquals(KVSchema.SchemaTermType.DOUBLE, value.get(1).getType());
        assertEquals(8, value.get(1).getTypeSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnknownType() {
        // i16 is none of I32, I64, FLOAT or DOUBLE, so the constructor throws.
        new KVSchema("{\"key\": [{\"name\": \"id\", \"type\": \"i16\"}], \"value\": []}");
    }
}
