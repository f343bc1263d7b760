package com.dravetor.cannon.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * KVSchema describes the data schema of Key-Value.
 * <p>
 * The schema is described as following:
 * <p>
 * {
 * "key": [
 * {
 * "name": "comm_id",
 * "type": "i32"
 * }
 * ],
 * "value": [
 * {
 * "name": "embedding",
 * "type": "float[128]"
 * }
 * ]
 * }
 * <p>
 * The accepted types are "i32", "i64", "float" and "double", each optionally followed by an array size
 * such as "float[128]".
 */
public class KVSchema {
    /**
     * Fields in list order; KVSet lays out their bytes in this same order, so list index is field
     * index.
     */
    private List<SchemaTerm> keySchema;
    private List<SchemaTerm> valueSchema;

    /**
     * The construction method of KVSchema
     *
     * @param schemaJSON the string representation of schema
     */
    public KVSchema(String schemaJSON) {
        JsonParser jsonParser = new JsonParser();
        // The root must be a JSON object with both a "key" and a "value" array; a missing array
        // fails on size().
        JsonObject jsonObject = jsonParser.parse(schemaJSON).getAsJsonObject();
        // --------- parsing the key schema ----------
        JsonArray keyJsonArray = jsonObject.getAsJsonArray("key");
        keySchema = new ArrayList<>(keyJsonArray.size());
        for (JsonElement element : keyJsonArray) {
            keySchema.add(new SchemaTerm(element.getAsJsonObject()));
        }

        // --------- parsing the value schema ----------
        JsonArray valueJsonArray = jsonObject.getAsJsonArray("value");
        valueSchema = new ArrayList<>(valueJsonArray.size());
        for (JsonElement element : valueJsonArray) {
            valueSchema.add(new SchemaTerm(element.getAsJsonObject()));
        }
    }

    /**
     * @return the key-fields' schema
     */
    public List<SchemaTerm> getKeySchema() {
        return keySchema;
    }

    /**
     * @return the value-fields' schema
     */
    public List<SchemaTerm> getValueSchema() {
        return valueSchema;
    }

    /**
     * SchemaTerm represents each field's schema.
     */
    public static class SchemaTerm {
        private String name;

        private SchemaTermType type;

        private int typeSize;

        private int arraySize;

        /**
         * @return is this term a array or not
         */
        public boolean isArray() {
            // A size of 1 counts as a scalar, so "float[1]" is read and written with the scalar
            // accessors.
            return arraySize > 1;
        }

        SchemaTerm(JsonObject termJsonObject) {
            // get the term name
            name = termJsonObject.get("name").getAsString();

            // get the data type information
            String typeStr = termJsonObject.get("type").getAsString();
            // Splitting "float[128]" on "[" gives "float" and "128]".
            String[] splits = typeStr.split(Pattern.quote("["));

            // let's parse the term type
            String termTypeStr = splits[0].trim();
            // Matching ignores case; an unknown name throws IllegalArgumentException.
            type = SchemaTermType.findByName(termTypeStr);

            // let's parse the term array size if necessary
            if (splits.length > 1) {
                // Every non-digit is stripped, so "128]" gives 128; "float[]" leaves an empty
                // string and throws NumberFormatException.
                arraySize = Integer.parseInt(splits[1].replaceAll("\\D+", ""));
            } else {
                arraySize = 1;
            }

            // Byte width of the whole field, e.g. float[128] is 128 * 4 = 512.
            typeSize = arraySize * type.getSize();
        }

        /**
         * The size is taken as given and not checked; 1 makes a scalar term.
         */
        public SchemaTerm(String name, String typeName, int size) {
            this.name = name;
            this.type = SchemaTermType.findByName(typeName);
            this.arraySize = size;
            this.typeSize = arraySize * type.getSize();
        }

        public String getName() {
            return name;
        }

        public SchemaTermType getType() {
            return type;
        }

        public int getTypeSize() {
            return typeSize;
        }

        public int getArraySize() {
            return arraySize;
        }
    }

    /**
     * SchemaTermType is the data type of a term.
     */
    public enum SchemaTermType {
        I32(0),
        I64(1),
        FLOAT(2),
        DOUBLE(3);

        private final int value;

        SchemaTermType(int value) {
            this.value = value;
        }

        /**
         * @return byte size of the data type
         */
        int getSize() {
            // Fixed byte widths, matching ByteBuffer's putInt, putLong, putFloat and putDouble.
            switch (this) {
                case I32:
                    return 4;
                case I64:
                    return 8;
                case FLOAT:
                    return 4;
                case DOUBLE:
                    return 8;
                default:
                    return 0;
            }
        }

        /**
         * Find enum by name
         *
         * @param name the name of enum
         * @return enum base
         */
        static SchemaTermType findByName(String name) {
            switch (name.toLowerCase()) {
                case "i32":
                    return I32;
                case "i64":
                    return I64;
                case "float":
                    return FLOAT;
                case "double":
                    return DOUBLE;
                default:
                    throw new IllegalArgumentException("SchemaTermType: no matched type for: " + name);
            }
        }
    }
}
