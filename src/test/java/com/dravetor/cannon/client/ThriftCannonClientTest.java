package com.dravetor.cannon.client;

import static com.dravetor.cannon.client.CannonTestSupport.SCHEMA;
import static com.dravetor.cannon.client.CannonTestSupport.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dravetor.cannon.client.contract.IValueSetArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ThriftCannonClientTest {

    @Test
    public void getsValuesInRequestOrder() throws Exception {
        String endpoint = CannonTestSupport.startStub(CannonTestSupport.items(), 0, 1);
        ThriftCannonClient client = new ThriftCannonClient(endpoint, SCHEMA);

        // Keys 3, 42 and 1: out of order, with an absent key in the middle.
        IValueSetArray values = client.get(keys(3, 42, 1));

        assertEquals(3, values.getLength());
        assertEquals(2.5f, values.getValue(0).getFloat(0), 0f);
        // The second value field of item 3 is a float array of four.
        assertArrayEquals(new float[]{2.1f, 2.2f, 2.3f, 2.4f}, values.getValue(0).getFloatArray(1), 0f);
        // Item 42 is not held, so its slot is null.
        assertNull(values.getValue(1));
        assertEquals(0.5f, values.getValue(2).getFloat(0), 0f);
        client.close();
    }

    @Test
    public void closeClosesTheConnectionsOfAllThreads() throws Exception {
        String endpoint = CannonTestSupport.startStub(CannonTestSupport.items(), 0, 1);
        ThriftCannonClient client = new ThriftCannonClient(endpoint, SCHEMA);
        // A single-thread executor runs both of its calls on the same thread, which is not the
        // test thread.
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The first call from that thread opens its connection and gets an answer.
        assertNotNull(other.submit(() -> client.get(keys(1))).get());

        client.close();

        // the other thread's connection is closed, so its next query fails
        assertNull(other.submit(() -> client.get(keys(1))).get());
        other.shutdown();
    }

    @Test
    public void givesNullWhenTheServerIsDown() throws Exception {
        // A free port with no server behind it: get() returns null rather than throwing.
        ThriftCannonClient client = new ThriftCannonClient("localhost:" + CannonTestSupport.freePort(), SCHEMA);
        assertNull(client.get(keys(1)));
    }

    @Test
    public void refusesBlankOrMalformedEndpoint() {
        // A blank endpoint is refused.
        assertThrows(IllegalArgumentException.class, () -> new ThriftCannonClient(" ", SCHEMA));
        // No port is refused.
        assertThrows(IllegalArgumentException.class, () -> new ThriftCannonClient("localhost", SCHEMA));
        // Two colons are refused.
        assertThrows(IllegalArgumentException.class, () -> new ThriftCannonClient("localhost:1:2", SCHEMA));
    }
}
