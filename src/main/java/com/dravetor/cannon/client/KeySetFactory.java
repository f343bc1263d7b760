package com.dravetor.cannon.client;

import com.dravetor.cannon.client.contract.IKeySet;
import com.dravetor.cannon.client.contract.IKeySetArray;

import java.nio.ByteBuffer;

/**
 * KeySetFactory generates KeySetArray or KeySet objects.
 */
public class KeySetFactory {

    private KVSchema kvSchema;

    /**
     * Construction method of KeySetFactory
     *
     * @param kvSchema the KV-Schema
     */
    public KeySetFactory(KVSchema kvSchema) throws Exception {
        this.kvSchema = kvSchema;
    }

    /**
     * Generate a KeySetArray object.
     *
     * @param length length of the array
     * @return key-set array
     */
    public IKeySetArray getKeySetArray(int length) {
        // Uses only the key fields, so these arrays hold keys alone.
        KVSetArray kvSetArray = new KVSetArray(kvSchema.getKeySchema(), length);
        // Sized to length * key record size and zero-filled.
        ByteBuffer payload = ByteBuffer.allocate(kvSetArray.getTotalSize());
        kvSetArray.setPayload(payload);
        return kvSetArray;
    }

    /**
     * Generate a KeySet object.
     *
     * @return key-set
     */
    public IKeySet getKeySet() {
        // A single key is element 0 of a one-element array.
        return getKeySetArray(1).getKey(0);
    }

}
