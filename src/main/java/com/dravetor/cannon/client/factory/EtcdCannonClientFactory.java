/*
 * Discovers a cannon service's shards and in-service replicas from etcd and builds one top-level
 * client over them. The constructor reads the tree once, then schedules a full re-read every ten
 * minutes and a check every twenty seconds that registers the watch handler again whenever etcd
 * reports a newer start time. The refresh and the watch handler both edit one map of shard index
 * to copy-on-write replica lists, and those lists are the ones passed to the shard clients. The
 * top-level client is built only on the first refresh that finds shards.
 */
package com.dravetor.cannon.client.factory;

import com.dravetor.cannon.client.KVSchema;
import com.dravetor.cannon.client.MultiShardCannonClient;
import com.dravetor.cannon.client.ShardClient;
import com.dravetor.cannon.client.ThriftCannonClient;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.etcd.EtcdShardReplicaScaleHandler;
import com.dravetor.cannon.client.utils.EtcdPathKeyUtils;
import com.dravetor.cannon.client.utils.SimpleJsonUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.boon.core.Handler;
import org.boon.etcd.ClientBuilder;
import org.boon.etcd.Etcd;
import org.boon.etcd.Node;
import org.boon.etcd.Response;
import org.boon.etcd.exceptions.EtcdException;
import org.boon.etcd.exceptions.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdCannonClientFactory implements CannonClientFactory {

    private static final Logger log = LoggerFactory.getLogger(EtcdCannonClientFactory.class);

    private final String serviceRoot;
    private final URI[] uris;
    private final Etcd etcd;
    private final Handler<Response> handler;
    private final KVSchema schema;

    /**
     * Concurrent map shared with the watch handler, which edits its lists from etcd events while
     * the scheduled refresh also writes it.
     */
    private final Map<Integer, List<ICannonClient>> shard2Replicas;

    /**
     * Assigned once, by the first updateClient that finds shards, and never replaced afterwards.
     */
    private ICannonClient client;

    public EtcdCannonClientFactory(String etcdEndpoint, int cannonId, KVSchema schema) {
        if (StringUtils.isBlank(etcdEndpoint)) {
            throw new IllegalArgumentException("invalid etcd endpoint");
        }

        if (cannonId <= 0) {
            throw new IllegalArgumentException("cannon id must be positive");
        }

        if (schema == null) {
            throw new IllegalArgumentException("key-value schema can't be null");
        }

        log.info("creating etcd connection to {}...", etcdEndpoint);
        // Comma-separated etcd endpoints, each parsed with URI.create, which throws
        // IllegalArgumentException on a malformed entry.
        this.uris = createFromString(etcdEndpoint.split(","));
        this.etcd = createEtcd();

        // cannonId 7 gives the root /service/cannon/7/sharding, whose children are shard indexes.
        this.serviceRoot = String.format("/service/cannon/%d/sharding", cannonId);
        this.schema = schema;

        this.shard2Replicas = Maps.newConcurrentMap();
        // The handler, the status checker and the refresh each use a separate etcd client built
        // from the same URIs.
        this.handler = new EtcdShardReplicaScaleHandler(this.createEtcd(), serviceRoot, schema, this.shard2Replicas);

        // Runs synchronously, so an empty shard tree or a failed etcd read makes the constructor
        // throw.
        updateClient();

        final ScheduledExecutorService ses = Executors.newScheduledThreadPool(2);
        // update client every 10 minutes
        ses.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps one failed refresh from cancelling later runs, since a
                // periodic task that throws is not run again.
                try {
                    updateClient();
                } catch (Throwable t) {
                    log.error("caught throwable when updating client...", t);
                }
            }
        }, 600, 600, TimeUnit.SECONDS);
        // check etcd status every 20 seconds
        ses.scheduleAtFixedRate(new EtcdStatusChecker(createEtcd()), 0, 20, TimeUnit.SECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                ses.shutdown();
            }
        }));
    }

    private URI[] createFromString(String[] eps) {
        URI[] uris = new URI[eps.length];
        for (int i = 0; i < eps.length; i++) {
            uris[i] = URI.create(eps[i]);
        }
        return uris;
    }

    private Etcd createEtcd() {
        return ClientBuilder.builder().hosts(uris).createClient();
    }

    @Override
    public ICannonClient getClient() {
        return client;
    }

    private void updateClient() {
        log.info("updating client under {}...", serviceRoot);
        List<Node> shardNodes = getSubNodes(serviceRoot);

        for (Node shardNode : shardNodes) {
            String shardKey = shardNode.key();

            // Shard keys must end in an integer name; anything else throws NumberFormatException
            // and aborts the whole refresh.
            int shardIndex = Integer.parseInt(EtcdPathKeyUtils.getNodeName(shardKey));
            List<Node> replicaNodes = getSubNodes(shardKey);

            boolean isNew = false;

            // An existing shard's list is edited in place, so the watch handler and shard clients
            // see the result; a new shard starts with a temporary list.
            List<ICannonClient> clients = shard2Replicas.get(shardIndex);
            if (clients == null) {
                isNew = true;
                clients = Lists.newArrayListWithCapacity(replicaNodes.size());
            }

            // following code goes through all shard replicas and adds all servers in IN_SERVICE state

            // list of all clients that should be removed
            Set<ICannonClient> toBeRemoved = Sets.newHashSet(clients);

            // goes through all hosts in this shard
            for (Node replicaNode : replicaNodes) {
                // get state of current node
                String state = getNodeValue(replicaNode.key() + "/state");
                // get endpoint of current node
                String ep = EtcdPathKeyUtils.getNodeName(replicaNode.key());

                // State must equal in_service ignoring case; for any other state the replica is
                // skipped, so a client already listed for it stays in toBeRemoved.
                if (StringUtils.equalsIgnoreCase(state, "in_service")) {
                    ICannonClient cc = new ThriftCannonClient(ep, schema);

                    // A fresh probe finds the stored client by host and port: with a:1 and b:1
                    // listed and etcd showing only a:1 in service, b:1 is left to be removed.
                    toBeRemoved.remove(cc);
                    if (!clients.contains(cc)) {
                        log.info("found new online replica {}", ep);
                        clients.add(cc);
                    }
                } else {
                    log.warn("ignoring replica {} in state {}...", ep, state);
                }
            }

            // removing all clients that should be removed
            clients.removeAll(toBeRemoved);
            // toBeRemoved holds the listed instances, not probes, so closing them shuts the
            // connections that were in use.
            for (ICannonClient cc : toBeRemoved) {
                cc.close();
            }

            // A new shard is stored as a copy-on-write copy, so the temporary list is not what the
            // map holds.
            if (isNew) {
                // thread safe version
                shard2Replicas.put(shardIndex, Lists.newCopyOnWriteArrayList(clients));
            }
        }

        if (this.client == null) {
            int shardSize = shard2Replicas.size();
            // With one shard its own index is kept, whatever number it is.
            if (shardSize == 1) {
                Map.Entry<Integer, List<ICannonClient>> entry = shard2Replicas.entrySet().iterator().next();
                this.client = new ShardClient(entry.getKey(), entry.getValue());
                log.info("single shard cannon client created");
            } else if (shardSize > 1) {
                ICannonClient[] shardClients = new ICannonClient[shardSize];
                // Several shards are expected to be numbered 0 to n-1: shards 0, 1 and 2 give a
                // three-element array whose element i wraps the list of index i.
                for (int i = 0; i < shardSize; i++) {
                    shardClients[i] = new ShardClient(i, shard2Replicas.get(i));
                }
                this.client = new MultiShardCannonClient(shardClients, schema);
                log.info("{} shards cannon client created", shardSize);
            } else {
                throw new IllegalStateException("no available shard found under " + serviceRoot);
            }
        }
    }

    private List<Node> getSubNodes(String nodeKey) {
        try {
            Response response = getNode(nodeKey);

            // A null or error response throws; a leaf or empty directory yields an empty list.
            if (response == null || response.wasError()) {
                log.error("got error response {} when listing {}...", response, nodeKey);
                throw new RuntimeException("failed to list " + nodeKey);
            }

            List<Node> children = response.node().getNodes();
            return children == null ? Lists.<Node>newArrayList() : children;
        } catch (EtcdException e) {
            log.error("caught exception when listing directory {}", nodeKey, e);
            throw new RuntimeException("unable to list directory", e);
        }
    }

    /**
     * Get a node from etcd. On vert.x 2, boon's blocking call can leave a request sent right after a response
     * queued but unflushed until the next write, so a request that timed out is sent once more.
     */
    private Response getNode(String nodeKey) {
        String key = EtcdPathKeyUtils.removeStartingSlash(nodeKey);
        try {
            return etcd.get(key);
        } catch (TimeoutException e) {
            log.warn("request for {} timed out, sending it again...", nodeKey);
            // Only one retry: a second timeout propagates to the caller.
            return etcd.get(key);
        }
    }

    private String getNodeValue(String nodeKey) {
        Response response = getNode(nodeKey);

        if (response == null || response.wasError()) {
            log.error("got error response {} when getting value for {}...", response, nodeKey);
            throw new RuntimeException("failed to get value for " + nodeKey);
        }

        // Error responses throw, so one unreadable replica state aborts the whole refresh,
        // including later shards.
        return response.node().getValue();
    }

    private long getEtcdStartTime() throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            // Only the first etcd endpoint is asked for its stats, over the v2 HTTP API.
            HttpGet get = new HttpGet(uris[0].toString() + "/v2/stats/self");
            HttpResponse res = http.execute(get);
            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String raw = EntityUtils.toString(res.getEntity());
                String date = SimpleJsonUtils.extractStringField(raw, "startTime");

                if (StringUtils.isBlank(date)) {
                    log.error("unable to find start date in {}", raw);
                    throw new RuntimeException("etcd stats returned invalid result");
                }

                // The first 23 characters cover date and time to milliseconds; further fraction
                // digits and any zone suffix are dropped, and the text is read in the JVM's
                // default time zone.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        .parse(date.substring(0, 23))
                        .getTime();
            }

            log.error("get etcd stats returned status {}", res.getStatusLine());
            throw new RuntimeException("failed to get etcd stats");
        }
    }

    private final class EtcdStatusChecker implements Runnable {

        private Etcd etcd;
        /**
         * Last start time seen; starting at 0 makes the first run, scheduled with no delay,
         * register the watch.
         */
        private long time;

        EtcdStatusChecker(Etcd etcd) {
            this.etcd = etcd;
            this.time = 0;
        }

        @Override
        public void run() {
            try {
                long etcdStartTime = getEtcdStartTime();

                // An equal or older start time means no restart, so nothing is registered again.
                if (etcdStartTime > time) {
                    log.info("etcd start time {} is newer than original {}, re-adding the watch on {}...",
                            etcdStartTime, time, serviceRoot);

                    etcd.waitRecursive(handler, EtcdPathKeyUtils.removeStartingSlash(serviceRoot));
                    // Updated only after registration succeeds, so a failed attempt is retried on
                    // the next run.
                    time = etcdStartTime;
                } else {
                    log.debug("no restart detected, do nothing...");
                }
            } catch (Throwable t) {
                log.error("caught unknown exception when checking etcd restart status", t);
            }
        }
    }
}
