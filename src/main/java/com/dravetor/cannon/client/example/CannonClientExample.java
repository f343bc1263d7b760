package com.dravetor.cannon.client.example;

import com.dravetor.cannon.client.KVSchema;
import com.dravetor.cannon.client.KeySetFactory;
import com.dravetor.cannon.client.contract.ICannonClient;
import com.dravetor.cannon.client.contract.IKeySet;
import com.dravetor.cannon.client.contract.IKeySetArray;
import com.dravetor.cannon.client.contract.IValueSet;
import com.dravetor.cannon.client.contract.IValueSetArray;
import com.dravetor.cannon.client.factory.EtcdCannonClientFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * CannonClientExample looks keys up in a Cannon cluster found in etcd and prints their values.
 * <p>
 * Usage: CannonClientExample etcdEndpoint cannonId schemaFile key...
 * <p>
 * Each key gives its fields in schema order, separated by blanks; the numbers of an array field are
 * separated by commas.
 */
public class CannonClientExample {

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: CannonClientExample <etcd endpoint> <cannon id> <schema file> <key>...");
            System.exit(2);
        }
        try {
            query(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // the factory keeps watching etcd in threads of its own
        System.exit(0);
    }

    private static void query(String[] args) throws Exception {
        KVSchema schema = new KVSchema(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        ICannonClient client = new EtcdCannonClientFactory(args[0], Integer.parseInt(args[1]), schema).getClient();

        IKeySetArray keys = new KeySetFactory(schema).getKeySetArray(args.length - 3);
        for (int i = 0; i < keys.getLength(); i++) {
            setFields(keys.getKey(i), schema.getKeySchema(), args[i + 3].trim().split("\\s+"), 0);
        }

        IValueSetArray values = client.get(keys);
        if (values == null) {
            throw new IllegalStateException("query failed, see the log");
        }
        for (int i = 0; i < keys.getLength(); i++) {
            IValueSet value = values.getValue(i);
            System.out.println(args[i + 3] + " -> " + (value == null ? "not found" : value));
        }
        client.close();
    }

    /**
     * Set the fields of a key or value set from their text.
     *
     * @param set    the set to fill
     * @param terms  its schema
     * @param fields the text of each field, array numbers separated by commas
     * @param first  index in fields of the set's first field
     */
    public static void setFields(IKeySet set, List<KVSchema.SchemaTerm> terms, String[] fields, int first) {
        for (int i = 0; i < terms.size(); i++) {
            KVSchema.SchemaTerm term = terms.get(i);
            String[] numbers = fields[first + i].split(",");
            switch (term.getType()) {
                case I32:
                    int[] ints = new int[numbers.length];
                    for (int j = 0; j < ints.length; j++) {
                        ints[j] = Integer.parseInt(numbers[j]);
                    }
                    if (term.isArray()) {
                        set.setIntArray(i, ints);
                    } else {
                        set.setInt(i, ints[0]);
                    }
                    break;
                case I64:
                    long[] longs = new long[numbers.length];
                    for (int j = 0; j < longs.length; j++) {
                        longs[j] = Long.parseLong(numbers[j]);
                    }
                    if (term.isArray()) {
                        set.setLongArray(i, longs);
                    } else {
                        set.setLong(i, longs[0]);
                    }
                    break;
                case FLOAT:
                    float[] floats = new float[numbers.length];
                    for (int j = 0; j < floats.length; j++) {
                        floats[j] = Float.parseFloat(numbers[j]);
                    }
                    if (term.isArray()) {
                        set.setFloatArray(i, floats);
                    } else {
                        set.setFloat(i, floats[0]);
                    }
                    break;
                default:
                    double[] doubles = new double[numbers.length];
                    for (int j = 0; j < doubles.length; j++) {
                        doubles[j] = Double.parseDouble(numbers[j]);
                    }
                    if (term.isArray()) {
                        set.setDoubleArray(i, doubles);
                    } else {
                        set.setDouble(i, doubles[0]);
                    }
            }
        }
    }
}
