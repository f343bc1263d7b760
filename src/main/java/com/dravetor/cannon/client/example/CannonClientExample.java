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
import java.util.Arrays;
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
            String text = fields[first + i];
            if (!terms.get(i).isArray()) {
                switch (terms.get(i).getType()) {
                    case I32:
                        set.setInt(i, Integer.parseInt(text));
                        break;
                    case I64:
                        set.setLong(i, Long.parseLong(text));
                        break;
                    case FLOAT:
                        set.setFloat(i, Float.parseFloat(text));
                        break;
                    default:
                        set.setDouble(i, Double.parseDouble(text));
                }
                continue;
            }
            String[] numbers = text.split(",");
            switch (terms.get(i).getType()) {
                case I32:
                    set.setIntArray(i, Arrays.stream(numbers).mapToInt(Integer::parseInt).toArray());
                    break;
                case I64:
                    set.setLongArray(i, Arrays.stream(numbers).mapToLong(Long::parseLong).toArray());
                    break;
                case FLOAT:
                    float[] floats = new float[numbers.length];
                    for (int j = 0; j < floats.length; j++) {
                        floats[j] = Float.parseFloat(numbers[j]);
                    }
                    set.setFloatArray(i, floats);
                    break;
                default:
                    set.setDoubleArray(i, Arrays.stream(numbers).mapToDouble(Double::parseDouble).toArray());
            }
        }
    }
}
