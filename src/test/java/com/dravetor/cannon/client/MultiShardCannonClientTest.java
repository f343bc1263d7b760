package com.dravetor.cannon.client;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSetArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class MultiShardCannonClientTest {

    @Test
    public void sendsEachKeyToItsShardAndMergesInRequestOrder() throws Exception {
        MultiShardCannonClient client = new MultiShardCannonClient(stubShards(), SCHEMA);

        // Key 8 comes first and the absent key 42 second, so request order differs from item
        // order.
        IValueSetArray values = client.get(keys(8, 42, 1, 2, 3, 4, 5, 6, 7));

        // Item 8's first value field is 7.5.
        assertEquals(7.5f, values.getValue(0).getFloat(0), 0f);
        // No item has id 42, so its slot is null.
        assertNull(values.getValue(1));
        for (int i = 2; i < values.getLength(); i++) {
            // Slot i holds item i - 1, whose score is (i - 1) - 0.5; for example slot 2 holds item
            // 1 with 0.5.
            assertEquals(i - 1.5f, values.getValue(i).getFloat(0), 0f);
        }
        client.close();
    }

    @Test
    public void aFailedShardGivesAnErrorAndLeavesNothingForTheNextCall() throws Exception {
        ICannonClient[] shards = new ICannonClient[2];
        // shard 0 has no server; shard 1 answers after shard 0 has failed
        ICannonClient down = new ThriftCannonClient("localhost:" + CannonTestSupport.freePort(), SCHEMA);
        shards[0] = new ShardClient(0, Collections.singletonList(down));
        ICannonClient replica = new ThriftCannonClient(CannonTestSupport.startStub(CannonTestSupport.items(), 1, 2),
                SCHEMA);
        // A 300 ms delay makes shard 1 answer only after shard 0 has already failed.
        shards[1] = new ShardClient(1, Collections.singletonList(replica)) {
            @Override
            public IValueSetArray get(IKeySetArray keys) throws Exception {
                Thread.sleep(300);
                return super.get(keys);
            }
        };
        MultiShardCannonClient client = new MultiShardCannonClient(shards, SCHEMA);

        // The IllegalStateException comes wrapped in an ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.get(keys(1, 4, 5, 6)));
        assertTrue(e.getCause() instanceof IllegalStateException);

        // keys 7 and 4 are both on shard 1
        IValueSetArray values = client.get(keys(7, 4));
        // The values match this call's keys, item 7 with 6.5 and item 4 with 3.5, so nothing from
        // the failed call's slow shard lands in this result.
        assertEquals(6.5f, values.getValue(0).getFloat(0), 0f);
        assertEquals(3.5f, values.getValue(1).getFloat(0), 0f);
        client.close();
    }

    @Test
    public void closeEndsTheThreadsOfAllCallingThreads() throws Exception {
        MultiShardCannonClient client = new MultiShardCannonClient(stubShards(), SCHEMA);
        // Threads alive before any call, so the check below counts only threads that the calls
        // started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (int i = 0; i < 3; i++) {
            // Each call comes from a new thread, so every calling thread gets its own state in the
            // client.
            Thread caller = new Thread(() -> {
                try {
                    client.get(keys(1, 4));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            caller.start();
            caller.join();
        }

        client.close();

        // no thread that the calls started is left to keep the JVM alive
        long deadline = System.currentTimeMillis() + 5000;
        boolean left = true;
        while (left && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            left = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !t.isDaemon() && !before.contains(t));
        }
        assertFalse(left);
    }

    private static ICannonClient[] stubShards() throws Exception {
        List<String> items = CannonTestSupport.items();
        ICannonClient[] shards = new ICannonClient[2];
        for (int i = 0; i < shards.length; i++) {
            // each stand-in holds only the items of its own shard
            ICannonClient replica = new ThriftCannonClient(CannonTestSupport.startStub(items, i, 2), SCHEMA);
            shards[i] = new ShardClient(i, Collections.singletonList(replica));
        }
        return shards;
    }
}
