/*
 * Checks typed access to a single KVSet and to the sets of a KVSetArray, its text form, and
 * equality and hash codes that depend only on field content.
 */
package com.dravetor.cannon.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KVSetFactoryTest {

    /**
     * A count of 1 gives a scalar field and 3 gives a three-element array, as the setters below
     * use them.
     */
    private static final List<KVSchema.SchemaTerm> TERMS =
            Arrays.asList(new KVSchema.SchemaTerm("id", "i64", 1), new KVSchema.SchemaTerm("scores", "float", 3));

    @Test
    public void setsAndGetsTypedValues() {
        KVSet set = KVSetFactory.getKVSet(TERMS);
        set.setLong(0, 42L);
        set.setFloatArray(1, new float[]{1f, 2f, 3f});

        assertEquals(42L, set.getLong(0));
        assertArrayEquals(new float[]{1f, 2f, 3f}, set.getFloatArray(1), 0f);
        // Fields print in order inside parentheses, separated by a comma, with arrays in brackets.
        assertEquals("(42,[1.0, 2.0, 3.0])", set.toString());
    }

    @Test
    public void equalsAndHashCodeByContent() {
        KVSetArray array = KVSetFactory.getKVSetArray(TERMS, 3);
        array.getKVSet(0).setLong(0, 1L);
        array.getKVSet(2).setLong(0, 2L);
        KVSet single = KVSetFactory.getKVSet(TERMS);
        single.setLong(0, 2L);

        // A set taken from an array equals a standalone set with the same content, and their hash
        // codes agree.
        assertEquals(single, array.getKVSet(2));
        assertEquals(single.hashCode(), array.getKVSet(2).hashCode());
        assertNotEquals(single, array.getKVSet(0));
        // Set 1 was never written, so it does not equal a set whose id is 2.
        assertNotEquals(single, array.getKVSet(1));
    }
}
