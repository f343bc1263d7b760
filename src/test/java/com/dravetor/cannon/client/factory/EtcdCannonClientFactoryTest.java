/*
 * Checks against one etcd shared by the class that the factory finds every shard of a cluster and
 * uses only its in_service replicas. It also checks that bad arguments, and a cluster with no
 * shard, are refused. Each test uses its own cannon id because the etcd is shared.
 */
package com.dravetor.cannon.client.factory;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravetor.cannon.client.CannonTestSupport;
import com.dravetor.cannon.client.EtcdServer;
import com.dravetor.cannon.client.MultiShardCannonClient;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IValueSetArray;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

public class EtcdCannonClientFactoryTest {

    @ClassRule
    public static final EtcdServer ETCD = new EtcdServer();

    @Test
    public void discoversShardsAndTheirReplicasInService() throws Exception {
        List<String> items = CannonTestSupport.items();
        ETCD.setState(7, 0, CannonTestSupport.startStub(items, 0, 2), "in_service");
        ETCD.setState(7, 1, CannonTestSupport.startStub(items, 1, 2), "in_service");
        // no server behind it: asking it would fail
        ETCD.setState(7, 1, "localhost:" + CannonTestSupport.freePort(), "offline");

        // The client is built from the shards and replicas found in etcd.
        ICannonClient client = new EtcdCannonClientFactory(ETCD.endpoint(), 7, SCHEMA).getClient();

        // Two shards give a MultiShardCannonClient.
        assertTrue(client instanceof MultiShardCannonClient);
        // Ten rounds give the offline replica of shard 1 repeated chances to be asked, had it been
        // taken.
        for (int round = 0; round < 10; round++) {
            IValueSetArray values = client.get(keys(1, 2, 3, 4, 5, 6, 7, 8, 42));
            for (int i = 0; i < 8; i++) {
                // Item i + 1 scores i + 0.5; for example item 1 scores 0.5.
                assertEquals(i + 0.5f, values.getValue(i).getFloat(0), 0f);
            }
            // Item 42 is on no shard.
            assertNull(values.getValue(8));
        }
    }

    @Test
    public void refusesBadArgumentsAndClusterWithoutShard() throws Exception {
        // Cannon 9 has a sharding directory with no shard in it.
        ETCD.createDir("/service/cannon/9/sharding");
        assertThrows(IllegalArgumentException.class, () -> new EtcdCannonClientFactory(" ", 9, SCHEMA));
        // Cannon id 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> new EtcdCannonClientFactory(ETCD.endpoint(), 0, SCHEMA));
        assertThrows(IllegalArgumentException.class, () -> new EtcdCannonClientFactory(ETCD.endpoint(), 9, null));
        // Valid arguments, but no shard under the directory, give an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new EtcdCannonClientFactory(ETCD.endpoint(), 9, SCHEMA));
    }
}
