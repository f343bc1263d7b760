/*
 * Holds a fixed number of records of one schema, packed back to back in a single big-endian
 * ByteBuffer, and hands out KVSet views that are made on first access and cached per index. Each
 * view's base is the marked position plus index times record size; values come back only for
 * indices whose status, supplied later through setItemStatuses, is FOUND.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.ItemStatus;
import com.dravetor.cannon.client.contract.IKeySet;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSet;
import com.dravetor.cannon.client.contract.IValueSetArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * KVSetArray object corresponds to an array of key-values.
 */
public class KVSetArray implements IKeySetArray, IValueSetArray {

    /**
     * Cached views, null until getKVSet first asks for that index.
     */
    private KVSet[] kvs;
    private List<KVSchema.SchemaTerm> schemaTerms;
    private ByteBuffer payload;
    private List<ItemStatus> itemStatuses;
    private int length;
    private int totalSize;

    /**
     * totalSize is length times the summed typeSize of all terms; example: 10 records of 516 bytes
     * need 5160 bytes.
     */
    public KVSetArray(List<KVSchema.SchemaTerm> schemaTerms, int length) {
        this.schemaTerms = schemaTerms;
        this.length = length;
        kvs = new KVSet[length];
        int elementSize = 0;
        for (KVSchema.SchemaTerm schemaTerm : schemaTerms) {
            elementSize += schemaTerm.getTypeSize();
        }
        totalSize = length * elementSize;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
        // The mark records where the records start; every view's base and every reset() refer to
        // it.
        this.payload.mark();
        this.payload.order(ByteOrder.BIG_ENDIAN);
    }

    private void generateKVIfNecessary(int index) {
        if (kvs[index] == null) {
            KVSet kv = new KVSet(schemaTerms);
            kv.setPayload(payload);
            kv.setArrayIndex(index);
            kvs[index] = kv;
        }
    }

    /**
     * Rejects only indices at or past length; a negative index fails on the array access instead.
     */
    private void checkIndex(int index) {
        if (index >= length) {
            String errMsg = String.format("Out of bound: index=%d, length=%d", index, length);
            throw new IllegalArgumentException(errMsg);
        }
    }

    public KVSet getKVSet(int index) {
        checkIndex(index);
        generateKVIfNecessary(index);
        return kvs[index];
    }

    @Override
    public IKeySet getKey(int index) {
        return getKVSet(index);
    }

    /**
     * Needs setItemStatuses to have run first; any status other than FOUND gives null.
     */
    @Override
    public IValueSet getValue(int index) {
        checkIndex(index);
        if (itemStatuses.get(index).equals(ItemStatus.FOUND)) {
            return getKVSet(index);
        } else {
            return null;
        }
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    void setItemStatuses(List<ItemStatus> itemStatuses) {
        this.itemStatuses = itemStatuses;
    }

    @Override
    public int getLength() {
        return length;
    }

    public int getTotalSize() {
        return totalSize;
    }

}
