/*
 * Runs an etcd process as a JUnit resource, for one test or one class. before() starts etcd with
 * its data and log in a new temporary directory, then polls the stats URL until etcd answers.
 * after() stops the process and deletes that directory. Between the two calls, tests write replica
 * state in the key layout the Cannon client reads, create directories, delete replicas, and read
 * the count of open watches. Every call goes through request(), so any HTTP error status reaches
 * the test as an IOException.
 */
package com.dravetor.cannon.client;

import com.dravetor.cannon.client.utils.SimpleJsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * A real etcd (Debian's etcd-server) for the tests: v2 API on, loopback only, free ports, a temporary data dir.
 */
public class EtcdServer extends ExternalResource {

    /**
     * Temporary directory holding etcd's data dir and its log; after() deletes it.
     */
    private Path dir;
    private Process process;
    /**
     * Client URL, set in before(); it is null until then, and every request() resolves its path
     * against it.
     */
    private String endpoint;

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("etcd");
        // Client and peer URLs each take their own free loopback port, so parallel etcd instances
        // do not collide on fixed ports.
        endpoint = "http://127.0.0.1:" + CannonTestSupport.freePort();
        String peer = "http://127.0.0.1:" + CannonTestSupport.freePort();
        ProcessBuilder builder = new ProcessBuilder("etcd", "--enable-v2", "--data-dir", dir.resolve("data").toString(),
                "--listen-client-urls", endpoint, "--advertise-client-urls", endpoint,
                "--listen-peer-urls", peer, "--initial-advertise-peer-urls", peer,
                "--initial-cluster", "default=" + peer);
        // etcd starts on arm64 only when asked to; elsewhere the variable does nothing
        builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
        // All etcd output, stderr included, goes to etcd.log in the temporary directory, which the
        // start error below names.
        process = builder.redirectErrorStream(true).redirectOutput(dir.resolve("etcd.log").toFile()).start();

        // Waits at most 30 seconds, polling every 100 ms; it gives up early once the process has
        // exited, since it could then never answer.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                // Any successful GET means etcd serves clients; a refused connection or an error
                // status throws IOException and leads to a retry.
                request("GET", "/v2/stats/self", null);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw new IllegalStateException("etcd did not start, see " + dir.resolve("etcd.log"), e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    protected void after() {
        // destroy() only asks the process to stop; waitFor() below makes sure etcd has let go of
        // its files before they are deleted.
        process.destroy();
        try {
            process.waitFor();
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when File::delete reaches it; a failed delete is ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String endpoint() {
        return endpoint;
    }

    /**
     * Set the state of a replica, as a Cannon server does.
     */
    public void setState(int cannonId, int shardIndex, String replica, String state) throws IOException {
        // For example, setState(7, 1, "localhost:9090", "offline") writes "offline" to
        // /v2/keys/service/cannon/7/sharding/1/localhost:9090/state.
        request("PUT", String.format("/v2/keys/service/cannon/%d/sharding/%d/%s/state", cannonId, shardIndex, replica),
                "value=" + state);
    }

    public void deleteReplica(int cannonId, int shardIndex, String replica) throws IOException {
        // recursive=true removes the replica's directory together with its state key.
        request("DELETE", String.format("/v2/keys/service/cannon/%d/sharding/%d/%s?recursive=true",
                cannonId, shardIndex, replica), null);
    }

    public void createDir(String key) throws IOException {
        // Creates an empty directory, such as a cluster's sharding directory with no shard under
        // it.
        request("PUT", "/v2/keys" + key + "?dir=true", null);
    }

    /**
     * @return how many watches etcd holds
     */
    public int watchers() throws IOException {
        // Reads the "watchers" field from etcd's store statistics.
        return SimpleJsonUtils.extractIntField(request("GET", "/v2/stats/store", null), "watchers");
    }

    /**
     * Sends the form, when one is given, as a URL-encoded body. It returns the whole response
     * body, because the "\A" delimiter makes the Scanner return all input as a single token.
     */
    private String request(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream() throws an IOException when the status is an error, for example a 404
        // for a missing key.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
