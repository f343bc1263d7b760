/*
 * Forwards each lookup for one shard to one client picked at random from its replica list; the
 * shard index serves only as the name.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSetArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * ShardClient manages multiple connections for one shard.
 */
public class ShardClient implements ICannonClient {

    private final int shardIndex;
    private final List<ICannonClient> clients;

    /**
     * Rejects a negative index or a null list; an empty list is accepted here but makes get fail,
     * since nextInt(0, 0) throws IllegalArgumentException.
     */
    public ShardClient(int shardIndex, List<ICannonClient> clients) {
        if (shardIndex < 0) {
            throw new IllegalArgumentException("shard index can't be negative");
        }
        if (clients == null) {
            throw new IllegalArgumentException("client list can't be null");
        }
        this.clients = clients;
        this.shardIndex = shardIndex;
    }

    @Override
    public IValueSetArray get(IKeySetArray keys) throws Exception {
        // a copy, as a replica may be removed meanwhile
        List<ICannonClient> current = new ArrayList<>(clients);
        return current.get(ThreadLocalRandom.current().nextInt(0, current.size())).get(keys);
    }

    @Override
    public String getName() {
        return String.valueOf(shardIndex);
    }

    /**
     * Closes each client in the live list rather than a copy.
     */
    @Override
    public void close() {
        for (ICannonClient client : clients) {
            client.close();
        }
    }

}
