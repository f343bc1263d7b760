package com.dravetor.cannon.client;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * KVSetFactory helps to generate concrete KVSet or KVSetArray object.
 */
public class KVSetFactory {

    /**
     * Get KV-Set array.
     *
     * @param schemaTerms schema
     * @param length      set count
     * @return KV-Set array
     */
    public static KVSetArray getKVSetArray(List<KVSchema.SchemaTerm> schemaTerms, int length) {
        KVSetArray kvSetArray = new KVSetArray(schemaTerms, length);
        // allocate() zero-fills, so every field starts at 0.
        ByteBuffer payload = ByteBuffer.allocate(kvSetArray.getTotalSize());
        kvSetArray.setPayload(payload);
        return kvSetArray;
    }

    /**
     * Get KV-Set.
     *
     * @param schemaTerms schema
     * @return KV-Set
     */
    public static KVSet getKVSet(List<KVSchema.SchemaTerm> schemaTerms) {
        // A single record is record 0 of an array of length 1.
        return getKVSetArray(schemaTerms, 1).getKVSet(0);
    }

}
