package com.dravetor.cannon.client.contract;

/**
 * Looks up a batch of keys on a cannon service.
 */
public interface ICannonClient {

    IValueSetArray get(IKeySetArray keys) throws Exception;

    /**
     * get name of the client
     */
    String getName();

    /**
     * Releases the connections this client holds.
     */
    void close();
}
