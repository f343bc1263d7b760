/*
 * Parses slash-separated etcd keys: it returns the last segment, a segment counted back from the
 * end, or a key's depth below a root. All methods are static and keep no state. getDepth first
 * strips one leading and one trailing slash from both paths, so those slashes do not change the
 * segment counts.
 */
package com.dravetor.cannon.client.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdPathKeyUtils {
    private static final Logger logger = LoggerFactory.getLogger(EtcdPathKeyUtils.class);
    private static final String SLASH = "/";

    public static String getNodeName(String key) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("empty node key");
        }
        // Only the last slash counts, so "/svc/a/b" gives "b".
        int index = key.lastIndexOf(SLASH);
        if (index < 0) {
            // not contain slash
            throw new IllegalArgumentException("invalid node key " + key);
        }
        return key.substring(index + 1);
    }

    /**
     * level从0开始，0表示key的最后一段，1表示倒数第二段，依此类推
     */
    public static String getFatherNodeName(String key, int level) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("empty node key");
        }
        // A leading slash yields an empty first field, e.g. "/a/b/c" splits to ["", "a", "b",
        // "c"]. The length check below keeps the index at 1 or more, so the first field is never
        // returned: level 2 gives "a" and level 3 throws.
        String[] fields = key.split(SLASH);
        if (fields.length < level + 2) {
            throw new IllegalArgumentException("invalid key to get father node name " + key);
        }
        return fields[fields.length - level - 1];
    }

    public static String removeStartingSlash(String key) {
        if (key.startsWith(SLASH)) {
            return key.substring(1);
        }
        return key;
    }

    private static String removeTrailingSlash(String key) {
        if (key.endsWith(SLASH)) {
            return key.substring(0, key.length() - 1);
        }
        return key;
    }

    // 通过key相对于root的深度，这里并不校验root的正确性，不关心root是文件还是目录
    public static int getDepth(String root, String key) {
        // Example: root "/app/" and key "/app/x/y" become "app" and "app/x/y", so the depth is 3 -
        // 1 = 2; a key equal to the root gives 0.
        String rootFix = removeTrailingSlash(removeStartingSlash(root));
        String keyFix = removeTrailingSlash(removeStartingSlash(key));
        // An empty path maps to zero fields, so with a root of "/" the depth is the key's full
        // segment count.
        String[] rootFields = rootFix.isEmpty() ? new String[0] : rootFix.split(SLASH);
        String[] keyFields = keyFix.isEmpty() ? new String[0] : keyFix.split(SLASH);
        int len1 = rootFields.length;
        int len2 = keyFields.length;
        if (len1 > len2) {
            logger.error("invalid key {} received for root {}", key, root);
            throw new IllegalArgumentException("invalid key received");
        }
        for (int i = 0; i < len1; ++i) {
            if (!StringUtils.equals(rootFields[i], keyFields[i])) {
                logger.error("invalid key {} received for root {}", key, root);
                throw new IllegalArgumentException("invalid key received");
            }
        }
        return len2 - len1;
    }
}
