/*
 * Indexed batch of results from get, one per requested key.
 */
package com.dravetor.cannon.client.contract;

public interface IValueSetArray {

    int getLength();

    IValueSet getValue(int index);

}
