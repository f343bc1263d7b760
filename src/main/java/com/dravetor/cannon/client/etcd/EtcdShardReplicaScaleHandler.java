/*
 * Reacts to etcd watch events under a service root laid out as root/shard/host:port/state, keeping
 * the shared map of shard index to replica clients in step. A state set to in_service adds a
 * client for that endpoint, any other state removes and closes the matching one, and deleting a
 * replica's directory does the same removal. It registers itself again on every event and only
 * edits lists for shards already in the map; events at other depths are logged and ignored.
 */
package com.dravetor.cannon.client.etcd;

import com.dravetor.cannon.client.KVSchema;
import com.dravetor.cannon.client.ThriftCannonClient;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.utils.EtcdPathKeyUtils;

import java.util.List;
import java.util.Map;

import org.boon.core.Handler;
import org.boon.etcd.Etcd;
import org.boon.etcd.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdShardReplicaScaleHandler implements Handler<Response> {

    private static final Logger log = LoggerFactory.getLogger(EtcdShardReplicaScaleHandler.class);

    private static final String SET = "set";
    private static final String DEL = "delete";
    private static final String STATE = "state";
    private static final String IN_SERVICE = "in_service";

    private final Etcd etcd;
    private final String serviceRoot;
    private final KVSchema schema;
    private final Map<Integer, List<ICannonClient>> shard2Replicas;

    public EtcdShardReplicaScaleHandler(Etcd etcd, String serviceRoot,
                                        KVSchema schema, Map<Integer, List<ICannonClient>> shard2Replicas) {
        this.etcd = etcd;
        this.serviceRoot = serviceRoot;
        this.schema = schema;
        this.shard2Replicas = shard2Replicas;
    }

    @Override
    public void handle(Response event) {
        // re-watch here
        etcd.waitRecursive(this, EtcdPathKeyUtils.removeStartingSlash(serviceRoot));

        // The watch was registered again above, before any parsing, so an exception thrown later
        // in this method still leaves it in place.
        String action = event.action().toLowerCase();
        String key = event.node().key();
        String value = event.node().getValue();

        String nodeName = EtcdPathKeyUtils.getNodeName(key);
        int depth = EtcdPathKeyUtils.getDepth(serviceRoot, key);

        switch (action) {
            case SET:
                // state of a replica changed
                if (depth == 3 && STATE.equalsIgnoreCase(nodeName)) {
                    // For a key such as root/0/cache1:9090/state, the parent name is the endpoint
                    // and the grandparent, parsed as an int, is shard index 0; a non-numeric shard
                    // name throws NumberFormatException.
                    String ep = EtcdPathKeyUtils.getFatherNodeName(key, 1);
                    int shardIndex = Integer.parseInt(EtcdPathKeyUtils.getFatherNodeName(key, 2));

                    // Shards are only created by the factory's refresh; an event for an unknown
                    // shard changes nothing.
                    if (!shard2Replicas.containsKey(shardIndex)) {
                        log.warn("unknown shard index {}, ignoring it...", shardIndex);
                        return;
                    }

                    // This is the same list object the factory stores in the map and passes to its
                    // shard clients.
                    List<ICannonClient> replicas = shard2Replicas.get(shardIndex);
                    // Probe used for equality checks against the list; it opens no connection
                    // unless get is called on it.
                    ICannonClient client = new ThriftCannonClient(ep, schema);

                    // A repeated in_service event for an endpoint already listed falls through to
                    // the ignore branch, so no duplicate is added.
                    if (IN_SERVICE.equalsIgnoreCase(value) && !replicas.contains(client)) {
                        log.info("found new online replica {}, registering...", ep);
                        replicas.add(client);
                    } else if (!IN_SERVICE.equalsIgnoreCase(value)) {
                        int removeIndex = -1;
                        for (int i = 0; i < replicas.size(); i++) {
                            if (client.equals(replicas.get(i))) {
                                // The stored instance replaces the probe, so close shuts the
                                // transports callers actually used.
                                client = replicas.get(i);
                                removeIndex = i;
                                break;
                            }
                        }
                        if (removeIndex >= 0) {
                            log.warn("found new {} replica {}, removing...", value, ep);
                            replicas.remove(removeIndex);

                            client.close();
                        }
                    } else {
                        // ignore
                        log.debug("ignoring value change {} for key {}...", value, key);
                    }
                } else {
                    // ignore
                    log.debug("ignoring value change {} for key {}...", value, key);
                }
                break;
            case DEL:
                // remove replica from shard
                if (depth == 2) {
                    // Deleting a replica directory, root/shard/host:port, gives depth 2, so its
                    // own name is the endpoint and its parent the shard index; deleting only the
                    // state key lands in the ignore branch.
                    int shardIndex = Integer.parseInt(EtcdPathKeyUtils.getFatherNodeName(key, 1));

                    if (!shard2Replicas.containsKey(shardIndex)) {
                        log.warn("unknown shard index {}, ignoring it...", shardIndex);
                        return;
                    }

                    List<ICannonClient> replicas = shard2Replicas.get(shardIndex);
                    ICannonClient client = new ThriftCannonClient(nodeName, schema);

                    int removeIndex = -1;
                    for (int i = 0; i < replicas.size(); i++) {
                        if (client.equals(replicas.get(i))) {
                            client = replicas.get(i);
                            removeIndex = i;
                            break;
                        }
                    }
                    if (removeIndex >= 0) {
                        log.warn("removing replica {}...", nodeName);
                        replicas.remove(removeIndex);

                        client.close();
                    }
                } else {
                    // ignore
                    log.debug("ignoring value deletion {} for key {}...", value, key);
                }
                break;
            default:
                log.warn("unknown action {} for {}, ignore it...", action, key);
        }
    }
}
