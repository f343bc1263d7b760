package com.dravetor.cannon.client;

import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.stub.CannonStubServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Shared by the tests: the sample schema and items of stubs/, stand-in Cannon servers, and keys.
 */
public final class CannonTestSupport {

    /**
     * Read once when the class loads, relative to the working directory; a missing file fails the
     * initialization of every test that uses SCHEMA.
     */
    public static final KVSchema SCHEMA = new KVSchema(read("stubs/schema.json"));

    private CannonTestSupport() {
    }

    public static List<String> items() throws IOException {
        return Files.readAllLines(Paths.get("stubs/items.txt"));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket closes on return so the caller can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Start a stand-in server for one shard on a free port.
     *
     * @return its endpoint, host:port
     */
    public static String startStub(List<String> items, int shardIndex, int shardCount) throws Exception {
        int port = freePort();
        new CannonStubServer(SCHEMA, items, shardIndex, shardCount).start(port);
        return "localhost:" + port;
    }

    /**
     * @return keys of the sample schema, one for each item id
     */
    public static IKeySetArray keys(int... itemIds) throws Exception {
        IKeySetArray keys = new KeySetFactory(SCHEMA).getKeySetArray(itemIds.length);
        for (int i = 0; i < itemIds.length; i++) {
            // setInt requires field 0 of the sample key schema to be an i32; a setter that does
            // not match the field type throws.
            keys.getKey(i).setInt(0, itemIds[i]);
        }
        return keys;
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
