/*
 * Indexed batch of keys that one client get call sends together.
 */
package com.dravetor.cannon.client.contract;

public interface IKeySetArray {

    int getLength();

    IKeySet getKey(int index);
}
