/*
 * Reads one result's fields by position, with a getter for each int, long, float and double scalar
 * or array.
 */
package com.dravetor.cannon.client.contract;

public interface IValueSet {

    int getInt(int idx);

    long getLong(int idx);

    float getFloat(int idx);

    double getDouble(int idx);

    int[] getIntArray(int idx);

    long[] getLongArray(int idx);

    float[] getFloatArray(int idx);

    double[] getDoubleArray(int idx);
}
