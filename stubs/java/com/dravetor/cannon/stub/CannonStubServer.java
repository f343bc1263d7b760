package com.dravetor.cannon.stub;

import com.dravetor.cannon.Cannon;
import com.dravetor.cannon.CannonRequest;
import com.dravetor.cannon.CannonResponse;
import com.dravetor.cannon.ItemStatus;
import com.dravetor.cannon.client.KVSchema;
import com.dravetor.cannon.client.KVSet;
import com.dravetor.cannon.client.KVSetFactory;
import com.dravetor.cannon.client.example.CannonClientExample;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.boon.etcd.ClientBuilder;
import org.boon.etcd.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Cannon server, which cannot be had here: it serves one shard of a cluster over the transport
 * and protocol that ThriftCannonClient speaks, from a schema and a text file of items, and registers itself in
 * etcd where EtcdCannonClientFactory looks for replicas.
 * <p>
 * Items file: one item a line, key fields then value fields in schema order, separated by blanks; the numbers
 * of an array field are separated by commas. Blank lines and lines starting with # are skipped.
 * <p>
 * Usage: CannonStubServer port schemaFile itemsFile shardIndex shardCount [etcdEndpoint cannonId]
 */
public class CannonStubServer implements Cannon.Iface {

    private static final Logger log = LoggerFactory.getLogger(CannonStubServer.class);

    private final int keySize;
    private final int valueSize;
    private final Map<ByteBuffer, byte[]> items = Maps.newHashMap();

    /**
     * Keep the items of one shard: those whose key bytes give CRC32 % shardCount == shardIndex.
     */
    public CannonStubServer(KVSchema schema, List<String> lines, int shardIndex, int shardCount) {
        keySize = KVSetFactory.getKVSet(schema.getKeySchema()).getTotalSize();
        valueSize = KVSetFactory.getKVSet(schema.getValueSchema()).getTotalSize();
        CRC32 crc32 = new CRC32();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] fields = line.trim().split("\\s+");
            KVSet key = KVSetFactory.getKVSet(schema.getKeySchema());
            KVSet value = KVSetFactory.getKVSet(schema.getValueSchema());
            CannonClientExample.setFields(key, schema.getKeySchema(), fields, 0);
            CannonClientExample.setFields(value, schema.getValueSchema(), fields, schema.getKeySchema().size());

            crc32.reset();
            crc32.update(key.getPayload().array());
            if (crc32.getValue() % shardCount == shardIndex) {
                items.put(key.getPayload(), value.getPayload().array());
            }
        }
        log.info("shard {} of {} holds {} items", shardIndex, shardCount, items.size());
    }

    @Override
    public CannonResponse get(CannonRequest request) {
        ByteBuffer keys = request.bufferForKeys();
        int count = keys.remaining() / keySize;
        ByteBuffer values = ByteBuffer.allocate(count * valueSize);
        List<ItemStatus> statuses = Lists.newArrayListWithCapacity(count);
        byte[] key = new byte[keySize];
        for (int i = 0; i < count; i++) {
            keys.get(key);
            byte[] value = items.get(ByteBuffer.wrap(key));
            statuses.add(value == null ? ItemStatus.NOT_FOUND : ItemStatus.FOUND);
            values.put(value == null ? new byte[valueSize] : value);
        }
        values.flip();
        return new CannonResponse(values, statuses);
    }

    /**
     * Serve on a port, in a thread of its own.
     *
     * @return the server, to stop it
     */
    public TServer start(int port) throws TTransportException {
        final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                .processor(new Cannon.Processor<>(this))
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                server.serve();
            }
        }, "cannon-stub-" + port).start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5 && args.length != 7) {
            System.err.println("usage: CannonStubServer <port> <schema file> <items file> <shard index> "
                    + "<shard count> [<etcd endpoint> <cannon id>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int shardIndex = Integer.parseInt(args[3]);
        KVSchema schema = new KVSchema(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        new CannonStubServer(schema, Files.readAllLines(Paths.get(args[2])), shardIndex, Integer.parseInt(args[4]))
                .start(port);
        log.info("serving on port {}", port);

        if (args.length == 7) {
            String key = String.format("service/cannon/%s/sharding/%d/localhost:%d/state", args[6], shardIndex, port);
            Response response = ClientBuilder.builder().hosts(URI.create(args[5])).createClient().set(key, "in_service");
            if (response.wasError()) {
                log.error("failed to register {}: {}", key, response);
            } else {
                log.info("registered {} as in_service", key);
            }
        }
    }
}
