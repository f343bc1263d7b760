/*
 * Serves a batch lookup across several shard clients. Each key's bytes are hashed with CRC32 to
 * pick a shard, each shard's keys are packed into their own KVSetArray, and the shard lookups run
 * as tasks on a shared executor. Results come back through a per-thread completion service and are
 * copied into one value array at each key's original position, with FOUND or NOT_FOUND recorded
 * per position. A failure in any shard task is rethrown only after the remaining tasks have been
 * taken.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.ItemStatus;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSetArray;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * MultiShardCannonClient class handles the logic communicates to all shards.
 */
public class MultiShardCannonClient implements ICannonClient {

    private final ICannonClient[] shardClients;
    private final int shardCount;
    private final KVSchema schema;
    private final ExecutorService executor;
    /**
     * One completion service per calling thread, so the results of concurrent get calls never mix
     * in one queue.
     */
    private final ThreadLocal<CompletionService<ShardResult>> csHolder;
    /**
     * CRC32 keeps state between updates, so each thread gets its own instance.
     */
    private final ThreadLocal<CRC32> crc32Holder;

    public MultiShardCannonClient(ICannonClient[] shardClients, KVSchema schema) {
        shardCount = shardClients.length;
        this.shardClients = shardClients;
        this.schema = schema;
        // shared by all calling threads; its idle threads end, and close() shuts it down
        this.executor = shardCount > 1 ? Executors.newCachedThreadPool() : MoreExecutors
                .newDirectExecutorService();
        this.csHolder = new ThreadLocal<CompletionService<ShardResult>>() {

            @Override
            protected CompletionService<ShardResult> initialValue() {
                return new ExecutorCompletionService<>(executor);
            }

        };
        this.crc32Holder = new ThreadLocal<CRC32>() {

            @Override
            protected CRC32 initialValue() {
                return new CRC32();
            }

        };
    }

    /**
     * Keys for one shard and, in the same order, each key's index in the caller's array, used to
     * put that shard's values back in place.
     */
    private static class PartitionResult {
        IKeySetArray keys;
        List<Integer> indices;
    }


    /**
     * Returns one entry per shard, null for shards that get no keys. Example: with 4 shards, a key
     * whose CRC32 value is 10 goes to shard 10 % 4 = 2; getValue() is a non-negative long, so the
     * index stays within 0..shardCount-1. Every key must be a KVSet.
     */
    private PartitionResult[] partitionKeys(IKeySetArray keys) throws Exception {
        PartitionResult[] partitionResults = new PartitionResult[shardCount];
        List<byte[]>[] keyLists = new List[shardCount];
        List<Integer>[] indexLists = new List[shardCount];
        CRC32 crc32 = crc32Holder.get();
        for (int i = 0; i < keys.getLength(); i++) {
            byte[] keyBytes = ((KVSet) keys.getKey(i)).getBytes();
            crc32.reset();
            crc32.update(keyBytes);
            int shardIndex = (int) (crc32.getValue() % shardCount);
            if (keyLists[shardIndex] == null) {
                keyLists[shardIndex] = Lists.newArrayList();
                indexLists[shardIndex] = Lists.newArrayList();
            }
            keyLists[shardIndex].add(keyBytes);
            indexLists[shardIndex].add(i);
        }
        for (int i = 0; i < shardCount; i++) {
            if (keyLists[i] != null) {
                // All keys share one key schema and so one byte length, which is why the first
                // key's length sizes the buffer.
                int keyArraySize = keyLists[i].size() * keyLists[i].get(0).length;
                ByteBuffer byteBuffer = ByteBuffer.allocate(keyArraySize);
                for (byte[] key : keyLists[i]) {
                    byteBuffer.put(key);
                }
                // flip() moves the position back to 0, so setPayload marks the start of the packed
                // keys.
                byteBuffer.flip();
                KVSetArray shardKeys = new KVSetArray(schema.getKeySchema(), keyLists[i].size());
                shardKeys.setPayload(byteBuffer);
                PartitionResult partitionResult = new PartitionResult();
                partitionResult.keys = shardKeys;
                partitionResult.indices = indexLists[i];
                partitionResults[i] = partitionResult;
            }
        }
        return partitionResults;
    }

    private static class ShardResult {
        int shardIndex;
        IValueSetArray values;
    }

    @Override
    public IValueSetArray get(final IKeySetArray keys) throws Exception {
        int len = keys.getLength();
        KVSetArray values = new KVSetArray(schema.getValueSchema(), len);

        PartitionResult[] partitionResults = partitionKeys(keys);
        CompletionService<ShardResult> cs = csHolder.get();
        int taskNum = 0;
        for (int i = 0; i < shardCount; i++) {
            if (partitionResults[i] != null) {
                final int shardIndex = i;
                cs.submit(new Callable<ShardResult>() {

                    @Override
                    public ShardResult call() throws Exception {
                        ShardResult result = new ShardResult();
                        result.shardIndex = shardIndex;
                        result.values = shardClients[shardIndex].get(partitionResults[shardIndex].keys);
                        // A null result becomes an exception so that it takes the failure path
                        // below.
                        if (result.values == null) {
                            throw new IllegalStateException("shard " + shardIndex + " gave no values");
                        }
                        return result;
                    }

                });
                taskNum++;
            }
        }

        ByteBuffer payload = ByteBuffer.allocate(values.getTotalSize());
        values.setPayload(payload);
        // pre-sized with placeholders so that statuses can be set by index
        List<ItemStatus> itemStatuses = Lists.newArrayList(Collections.<ItemStatus>nCopies(len, null));
        // Takes exactly as many results as tasks were submitted, in completion order, not shard
        // order.
        while (taskNum-- > 0) {
            ShardResult result;
            try {
                result = cs.take().get();
            } catch (Exception e) {
                // take the other shards' results, so that the next call on this thread does not get them
                while (taskNum-- > 0) {
                    cs.take();
                }
                throw e;
            }
            // Shard result i belongs to the caller's key at indices.get(i); found values are
            // copied byte for byte into that position of the combined array.
            List<Integer> indices = partitionResults[result.shardIndex].indices;
            for (int i = 0; i < result.values.getLength(); i++) {
                int index = indices.get(i);
                KVSet value = (KVSet) result.values.getValue(i);
                if (value != null) {
                    itemStatuses.set(index, ItemStatus.FOUND);
                    values.getKVSet(index).setBytes(value.getBytes());
                } else {
                    itemStatuses.set(index, ItemStatus.NOT_FOUND);
                }
            }
        }
        values.setItemStatuses(itemStatuses);
        return values;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Closes every shard client, then shuts the executor down; shutdown lets running tasks finish
     * and accepts no new ones.
     */
    @Override
    public void close() {
        for (ICannonClient client : shardClients) {
            client.close();
        }
        executor.shutdown();
    }

}
