/*
 * Sends batches of keys to one Thrift server at host:port and wraps each reply as values shaped by
 * the schema's value part. Each calling thread opens and keeps its own framed binary-protocol
 * connection, held in a thread-local slot and also in a shared set that close walks to shut all of
 * them. Equality depends only on host, compared case-insensitively, and port.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.Cannon;
import com.dravetor.cannon.CannonRequest;
import com.dravetor.cannon.CannonResponse;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSetArray;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftCannonClient implements ICannonClient {

    private static final Logger log = LoggerFactory.getLogger(ThriftCannonClient.class);

    private final String host;
    private final int port;
    private final KVSchema schema;
    /**
     * Per-thread connection slot, empty until that thread's first get and cleared again after a
     * transport error.
     */
    private final ThreadLocal<Pair<TTransport, Cannon.Client>> clientHolder;
    // the open transports of all threads, for close()
    private final Set<TTransport> transports;

    public ThriftCannonClient(String endpoint, KVSchema schema) {
        if (StringUtils.isBlank(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be blank");
        }

        if (schema == null) {
            throw new IllegalArgumentException("key-value schema can't be null");
        }

        // The endpoint must split into exactly one host and one port: "cache1:9090" gives host
        // "cache1" and port 9090, while "cache1" or "a:b:9090" throws, and a non-numeric port
        // makes parseInt throw NumberFormatException.
        String[] fields = endpoint.split(":");
        if (fields.length != 2) {
            throw new IllegalArgumentException("invalid endpoint " + endpoint);
        }
        this.host = fields[0];
        this.port = Integer.parseInt(fields[1]);

        this.schema = schema;

        this.clientHolder = new ThreadLocal<>();
        // No connection is opened here; transports are created lazily in get.
        this.transports = Sets.newConcurrentHashSet();
    }

    @Override
    public IValueSetArray get(IKeySetArray keys) throws Exception {
        try {
            Pair<TTransport, Cannon.Client> pair = clientHolder.get();
            if (pair == null) {
                pair = createClient(host, port);
                clientHolder.set(pair);
                transports.add(pair.getLeft());
                // the "close" method of TTransport should cleanup resources
            }

            // Only KVSetArray keys can be sent, because the payload is read from that class; any
            // other IKeySetArray fails with ClassCastException.
            CannonRequest request = new CannonRequest(((KVSetArray)keys).getPayload());
            CannonResponse response;
            // close() waits for a request in flight
            synchronized (pair.getLeft()) {
                response = pair.getRight().get(request);
            }

            // The result has one slot per requested key, with payload and per-item statuses taken
            // from the response.
            KVSetArray values = new KVSetArray(schema.getValueSchema(), keys.getLength());
            values.setPayload(response.values);
            values.setItemStatuses(response.valueStatuses);

            return values;
        } catch (TException e) {
            log.error("caught transport exception when querying {}:{}...", host, port, e);
            // Only this thread's transport is dropped and closed, so its next get reconnects while
            // other threads keep theirs; if createClient itself failed, the slot is still empty
            // and nothing is closed.
            Pair<TTransport, Cannon.Client> pair = clientHolder.get();
            if (pair != null) {
                transports.remove(pair.getLeft());
                pair.getLeft().close();
            }
            clientHolder.set(null);
        }

        // Reached only after a TException, so callers get null rather than an exception for
        // transport failures; other exceptions still propagate.
        return null;
    }

    @Override
    public String getName() {
        return String.format("%s:%d", host, port);
    }

    @Override
    public void close() {
        // The set is concurrent, so removing during iteration is allowed.
        for (TTransport transport : transports) {
            transports.remove(transport);
            synchronized (transport) {
                transport.close();
            }
        }
    }

    private Pair<TTransport, Cannon.Client> createClient(String host, int port) throws TException {
        try {
            // The framed transport is opened before it is wrapped in a binary-protocol client;
            // open failures are logged and rethrown so get's catch handles them.
            TTransport transport = new TFramedTransport.Factory().getTransport(new TSocket(host, port));
            transport.open();
            return ImmutablePair.of(transport, new Cannon.Client(new TBinaryProtocol(transport)));
        } catch (TException e) {
            log.error("failed to create thrift client to {}:{}", host, port, e);
            throw e;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (object instanceof ThriftCannonClient) {
            ThriftCannonClient other = (ThriftCannonClient) object;
            // Schema is not compared, so clients for "Cache1:9090" and "cache1:9090" are equal,
            // which the replica-list lookups rely on.
            return StringUtils.equalsIgnoreCase(host, other.host) && port == other.port;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        // Lowercasing with Locale.ROOT keeps the hash consistent with the case-insensitive equals.
        if (host != null) {
            hashCode = host.toLowerCase(Locale.ROOT).hashCode();
        }

        hashCode = hashCode * 31 + port;
        return hashCode;
    }
}
