package com.dravetor.cannon.client;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IValueSetArray;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MultiShardCannonClientTest {

    @Test
    public void sendsEachKeyToItsShardAndMergesInRequestOrder() throws Exception {
        List<String> items = CannonTestSupport.items();
        ICannonClient[] shards = new ICannonClient[2];
        for (int i = 0; i < shards.length; i++) {
            // each stand-in holds only the items of its own shard
            ICannonClient replica = new ThriftCannonClient(CannonTestSupport.startStub(items, i, 2), SCHEMA);
            shards[i] = new ShardClient(i, Collections.singletonList(replica));
        }
        MultiShardCannonClient client = new MultiShardCannonClient(shards, SCHEMA);

        IValueSetArray values = client.get(keys(8, 42, 1, 2, 3, 4, 5, 6, 7));

        assertEquals(7.5f, values.getValue(0).getFloat(0), 0f);
        assertNull(values.getValue(1));
        for (int i = 2; i < values.getLength(); i++) {
            assertEquals(i - 1.5f, values.getValue(i).getFloat(0), 0f);
        }
        client.close();
    }
}
