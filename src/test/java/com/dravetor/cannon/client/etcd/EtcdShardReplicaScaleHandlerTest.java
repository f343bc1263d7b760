/*
 * Checks against a real etcd that a client from EtcdCannonClientFactory follows the replicas of
 * its one shard as their state keys change or are deleted. Each change is made only after etcd
 * reports a watch, and then the test polls until the expected replica answers. The handler is also
 * driven directly with events for a shard it does not know, which must leave its map unchanged.
 */
package com.dravetor.cannon.client.etcd;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravetor.cannon.client.CannonTestSupport;
import com.dravetor.cannon.client.EtcdServer;
import com.dravetor.cannon.client.ShardClient;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.factory.EtcdCannonClientFactory;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.boon.etcd.ClientBuilder;
import org.boon.etcd.Node;
import org.boon.etcd.Response;
import org.junit.Rule;
import org.junit.Test;

public class EtcdShardReplicaScaleHandlerTest {

    @Rule
    public final EtcdServer etcd = new EtcdServer();

    @Test
    public void followsReplicasThroughTheWatch() throws Exception {
        // two replicas of one shard, told apart by the score they hold for item 1
        String first = CannonTestSupport.startStub(Collections.singletonList("1 1.0 0,0,0,0"), 0, 1);
        String second = CannonTestSupport.startStub(Collections.singletonList("1 2.0 0,0,0,0"), 0, 1);
        // When the client is built, only the first replica is in service.
        etcd.setState(8, 0, first, "in_service");

        // Cannon 8 has one shard, so the factory returns a single ShardClient.
        ICannonClient client = new EtcdCannonClientFactory(etcd.endpoint(), 8, SCHEMA).getClient();
        assertTrue(client instanceof ShardClient);

        // Waiting for a watch makes sure the next change happens after the watch is set up.
        awaitWatch();
        etcd.setState(8, 0, second, "in_service");
        // The second replica is now in service: one answer of 2.0 shows it is in use.
        awaitAnswer(client, 2.0f, false);

        awaitWatch();
        etcd.setState(8, 0, first, "offline");
        // The first replica is offline, so every answer must now come from the second.
        awaitAnswer(client, 2.0f, true);

        awaitWatch();
        etcd.setState(8, 0, first, "in_service");
        // The first replica is back; one answer of 1.0 shows it rejoined.
        awaitAnswer(client, 1.0f, false);

        awaitWatch();
        etcd.deleteReplica(8, 0, second);
        // The second replica's keys are deleted, so only the first is left.
        awaitAnswer(client, 1.0f, true);
    }

    @Test
    public void ignoresUnknownShard() throws Exception {
        String root = "/service/cannon/5/sharding";
        // A CopyOnWriteArrayList, so replicas can be read while they are changed.
        List<ICannonClient> replicas = new CopyOnWriteArrayList<>();
        Map<Integer, List<ICannonClient>> shard2Replicas = new HashMap<>();
        shard2Replicas.put(0, replicas);
        // The handler knows only shard 0, under cannon 5's sharding root.
        EtcdShardReplicaScaleHandler handler = new EtcdShardReplicaScaleHandler(
                ClientBuilder.builder().hosts(URI.create(etcd.endpoint())).createClient(), root, SCHEMA, shard2Replicas);

        // A state set for shard 3, which is not in the map.
        handler.handle(new Response("set", 200, new Node(root + "/3/localhost:1/state", "in_service", 1, 1, 0, false, null)));
        // A directory delete for a replica of shard 3.
        handler.handle(new Response("delete", 200, new Node(root + "/3/localhost:1", null, 1, 2, 0, true, null)));

        // No entry was added for shard 3, and shard 0 is still empty.
        assertEquals(Collections.singleton(0), shard2Replicas.keySet());
        assertTrue(replicas.isEmpty());
    }

    private void awaitWatch() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms, failing after 10 seconds.
        while (etcd.watchers() < 1) {
            assertTrue("no watch on etcd", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Wait until the replica holding the score answers; alone: it answers 20 times in a row.
     */
    private static void awaitAnswer(ICannonClient client, float score, boolean alone) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        int inRow = 0;
        // For example, with alone set, 19 answers of 2.0 and then one of 1.0 reset the count to 0;
        // the loop ends only after 20 answers of 2.0 in a row.
        while (inRow < (alone ? 20 : 1)) {
            assertTrue("no answer from the replica holding " + score, System.currentTimeMillis() < deadline);
            if (client.get(keys(1)).getValue(0).getFloat(0) == score) {
                inRow++;
            } else {
                inRow = 0;
                Thread.sleep(10);
            }
        }
    }
}
