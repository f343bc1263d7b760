/*
 * Gives typed read and write access to one record that sits inside a ByteBuffer shared with other
 * records, at a byte position worked out from the record's index. The constructor lays the schema
 * terms end to end to get per-field offsets and the record size. setArrayIndex then fixes the
 * record's base, and every typed accessor checks the field's type and array form before it touches
 * the bytes at base plus offset. Methods that move the buffer position restore it with reset(), so
 * the buffer must carry a mark, as KVSetArray.setPayload sets, before any of them run.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.client.contract.IKeySet;
import com.dravetor.cannon.client.contract.IValueSet;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * KVSet corresponds to one key-value.
 */
public class KVSet implements IKeySet, IValueSet {

    /**
     * Field schemas in storage order; the field index given to each accessor indexes this list and
     * offsets alike.
     */
    private List<KVSchema.SchemaTerm> schemaTerms;
    private ByteBuffer payload;
    private int baseOffset;
    private int totalSize;
    /**
     * Byte offset of each field from baseOffset: the sum of the typeSize of every earlier field.
     */
    private int[] offsets;

    /**
     * Needs at least one term, since offsets[0] is written unconditionally. Example: terms i32 and
     * float[128] give offsets {0, 4} and totalSize 4 + 512 = 516; the loop adds the sizes of all
     * but the last term, hence the extra addition after it.
     */
    KVSet(List<KVSchema.SchemaTerm> schemaTerms) {
        this.schemaTerms = schemaTerms;
        offsets = new int[schemaTerms.size()];
        offsets[0] = 0;
        totalSize = 0;

        for (int i = 1; i < offsets.length; i++) {
            int itemSize = schemaTerms.get(i - 1).getTypeSize();
            offsets[i] = offsets[i - 1] + itemSize;
            totalSize += itemSize;
        }
        // the last one is special
        totalSize += schemaTerms.get(offsets.length - 1).getTypeSize();
    }

    /**
     * Copies totalSize bytes from baseOffset with a relative get, which moves the position, then
     * reset() returns it to the mark.
     */
    byte[] getBytes() {
        byte[] ret = new byte[totalSize];
        payload.position(baseOffset);
        payload.get(ret);
        payload.reset();
        return ret;
    }

    /**
     * Takes the buffer's current position as the array's start, so it must run after setPayload
     * while the position sits at the mark; example: mark at 0 and totalSize 516 give index 3 a
     * baseOffset of 1548.
     */
    void setArrayIndex(int arrayIndex) {
        baseOffset = payload.position() + arrayIndex * totalSize;
    }

    /**
     * Throws IllegalArgumentException when the index is past the last field, the field's type
     * differs, or the accessor's scalar or array form does not match isArray (arraySize above 1).
     */
    private void checkHelper(int index, KVSchema.SchemaTermType schemaTermType, boolean isArray) {
        if (index >= schemaTerms.size() || !schemaTerms.get(index).getType().equals(schemaTermType) || isArray != schemaTerms.get(index).isArray()) {
            throw new IllegalArgumentException("The operation violate the schema definition.");
        }
    }

    public void setBytes(byte[] bytes) {
        setBytes(bytes, 0, bytes.length);
    }

    /**
     * Writes raw bytes from baseOffset with no schema check; length is not compared with
     * totalSize, so more than totalSize bytes would land in the next record.
     */
    public void setBytes(byte[] bytes, int offset, int length) {
        payload.position(baseOffset);
        payload.put(bytes, offset, length);
        payload.reset();
    }

    /**
     * Scalar accessors use absolute put and get at baseOffset plus the field offset, so the buffer
     * position stays unchanged and no reset is needed.
     */
    @Override
    public void setInt(int index, int value) {
        checkHelper(index, KVSchema.SchemaTermType.I32, false);
        payload.putInt(baseOffset + offsets[index], value);
    }

    @Override
    public void setLong(int index, long value) {
        checkHelper(index, KVSchema.SchemaTermType.I64, false);
        payload.putLong(baseOffset + offsets[index], value);
    }

    @Override
    public void setFloat(int index, float value) {
        checkHelper(index, KVSchema.SchemaTermType.FLOAT, false);
        payload.putFloat(baseOffset + offsets[index], value);
    }

    @Override
    public void setDouble(int index, double value) {
        checkHelper(index, KVSchema.SchemaTermType.DOUBLE, false);
        payload.putDouble(baseOffset + offsets[index], value);
    }

    /**
     * Writes as many ints as value holds, stepping the position forward from the field's start,
     * then restores it to the mark.
     */
    @Override
    public void setIntArray(int index, int[] value) {
        checkHelper(index, KVSchema.SchemaTermType.I32, true);
        payload.position(baseOffset + offsets[index]);
        for (int v : value) {
            payload.putInt(v);
        }
        payload.reset();
    }

    @Override
    public void setLongArray(int index, long[] value) {
        checkHelper(index, KVSchema.SchemaTermType.I64, true);
        payload.position(baseOffset + offsets[index]);
        for (long v : value) {
            payload.putLong(v);
        }
        payload.reset();
    }

    @Override
    public void setFloatArray(int index, float[] value) {
        checkHelper(index, KVSchema.SchemaTermType.FLOAT, true);
        payload.position(baseOffset + offsets[index]);
        for (float v : value) {
            payload.putFloat(v);
        }
        payload.reset();
    }

    @Override
    public void setDoubleArray(int index, double[] value) {
        checkHelper(index, KVSchema.SchemaTermType.DOUBLE, true);
        payload.position(baseOffset + offsets[index]);
        for (double v : value) {
            payload.putDouble(v);
        }
        payload.reset();
    }

    @Override
    public int getInt(int index) {
        checkHelper(index, KVSchema.SchemaTermType.I32, false);
        return payload.getInt(baseOffset + offsets[index]);
    }

    @Override
    public long getLong(int index) {
        checkHelper(index, KVSchema.SchemaTermType.I64, false);
        return payload.getLong(baseOffset + offsets[index]);
    }

    @Override
    public float getFloat(int index) {
        checkHelper(index, KVSchema.SchemaTermType.FLOAT, false);
        return payload.getFloat(baseOffset + offsets[index]);
    }

    @Override
    public double getDouble(int index) {
        checkHelper(index, KVSchema.SchemaTermType.DOUBLE, false);
        return payload.getDouble(baseOffset + offsets[index]);
    }

    /**
     * Reads exactly arraySize ints from the field's start and then restores the position with
     * reset().
     */
    @Override
    public int[] getIntArray(int index) {
        checkHelper(index, KVSchema.SchemaTermType.I32, true);
        int[] ret = new int[schemaTerms.get(index).getArraySize()];
        payload.position(baseOffset + offsets[index]);
        for (int i = 0; i < ret.length; i++) {
            ret[i] = payload.getInt();
        }
        payload.reset();
        return ret;
    }

    @Override
    public long[] getLongArray(int index) {
        checkHelper(index, KVSchema.SchemaTermType.I64, true);
        long[] ret = new long[schemaTerms.get(index).getArraySize()];
        payload.position(baseOffset + offsets[index]);
        for (int i = 0; i < ret.length; i++) {
            ret[i] = payload.getLong();
        }
        payload.reset();
        return ret;
    }

    @Override
    public float[] getFloatArray(int index) {
        checkHelper(index, KVSchema.SchemaTermType.FLOAT, true);
        float[] ret = new float[schemaTerms.get(index).getArraySize()];
        payload.position(baseOffset + offsets[index]);
        for (int i = 0; i < ret.length; i++) {
            ret[i] = payload.getFloat();
        }
        payload.reset();
        return ret;
    }

    @Override
    public double[] getDoubleArray(int index) {
        checkHelper(index, KVSchema.SchemaTermType.DOUBLE, true);
        double[] ret = new double[schemaTerms.get(index).getArraySize()];
        payload.position(baseOffset + offsets[index]);
        for (int i = 0; i < ret.length; i++) {
            ret[i] = payload.getDouble();
        }
        payload.reset();
        return ret;
    }

    private String getValueAsString(KVSchema.SchemaTerm st, int index) {
        switch (st.getType()) {
            case DOUBLE:
                return st.isArray() ? Arrays.toString(getDoubleArray(index)) : String.valueOf(getDouble(index));
            case FLOAT:
                return st.isArray() ? Arrays.toString(getFloatArray(index)) : String.valueOf(getFloat(index));
            case I32:
                return st.isArray() ? Arrays.toString(getIntArray(index)) : String.valueOf(getInt(index));
            case I64:
                return st.isArray() ? Arrays.toString(getLongArray(index)) : String.valueOf(getLong(index));
            default:
                return null;
        }
    }

    /**
     * Hashes only this record's bytes, last to first; example: bytes {1, 2} give 31*1+2 = 33, then
     * 31*33+1 = 1024. A set without a payload hashes to 0.
     */
    @Override
    public int hashCode() {
        if (payload == null) {
            return 0;
        }
        int h = 1;
        for (int i = baseOffset + totalSize - 1; i >= baseOffset; i--) {
            h = 31 * h + payload.get(i);
        }
        return h;
    }

    /**
     * Equal when both records have the same totalSize and identical bytes, compared from the end;
     * schema terms are not compared, so different schemas of equal byte size can match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KVSet)) {
            return false;
        }
        KVSet that = (KVSet) obj;
        if (that.totalSize == totalSize) {
            for (int i = baseOffset + totalSize - 1, j = that.baseOffset + that.totalSize - 1; i >= baseOffset; i--, j--) {
                if (payload.get(i) != that.payload.get(j)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds "(v0,v1,...)", e.g. "(7,[1.0, 2.0])" for an i32 field holding 7 and a float[2] field;
     * the trailing comma is dropped before the closing bracket.
     */
    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder("(");
            int size = schemaTerms.size();
            for (int i = 0; i < size; i++) {
                sb.append(getValueAsString(schemaTerms.get(i), i)).append(",");
            }
            return sb.length() > 1 ? sb.deleteCharAt(sb.length() - 1).append(")").toString() : sb.append(")").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    /**
     * Stores the buffer as given and sets no mark; setArrayIndex and the reset() calls rely on one
     * already being there.
     */
    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    public int getTotalSize() {
        return totalSize;
    }

}
