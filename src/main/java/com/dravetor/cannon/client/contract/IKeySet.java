/*
 * Writes one key's fields by position, with a setter for each int, long, float and double scalar
 * or array type.
 */
package com.dravetor.cannon.client.contract;

public interface IKeySet {

    void setInt(int idx, int value);

    void setLong(int idx, long value);

    void setFloat(int idx, float value);

    void setDouble(int idx, double value);

    void setIntArray(int idx, int[] value);

    void setLongArray(int idx, long[] value);

    void setFloatArray(int idx, float[] value);

    void setDoubleArray(int idx, double[] value);

}
