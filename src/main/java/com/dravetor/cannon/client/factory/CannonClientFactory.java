/*
 * Hands out the client that callers send get requests through.
 */
package com.dravetor.cannon.client.factory;

import com.dravetor.cannon.client.contract.ICannonClient;

public interface CannonClientFactory {

    ICannonClient getClient();

}
