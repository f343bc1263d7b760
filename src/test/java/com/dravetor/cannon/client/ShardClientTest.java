/*
 * Checks that a ShardClient answers through one of its replicas, and that closing it closes every
 * replica.
 */
package com.dravetor.cannon.client;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dravetor.cannon.client.contract.ICannonClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShardClientTest {

    @Test
    public void asksAReplicaAndClosesThemAll() throws Exception {
        List<String> items = CannonTestSupport.items();
        List<ICannonClient> replicas = Arrays.<ICannonClient>asList(
                new ThriftCannonClient(CannonTestSupport.startStub(items, 0, 1), SCHEMA),
                new ThriftCannonClient(CannonTestSupport.startStub(items, 0, 1), SCHEMA));
        ShardClient shard = new ShardClient(0, replicas);

        // Item 5's first value field is 4.5.
        assertEquals(4.5f, shard.get(keys(5)).getValue(0).getFloat(0), 0f);
        for (ICannonClient replica : replicas) {
            // Before close, each replica answers on its own.
            assertNotNull(replica.get(keys(5)));
        }

        shard.close();
        // a closed replica's connection fails
        for (ICannonClient replica : replicas) {
            // After the shard is closed, each replica returns null instead of values.
            assertNull(replica.get(keys(5)));
        }
    }
}
