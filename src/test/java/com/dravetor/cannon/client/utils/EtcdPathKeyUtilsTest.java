/*
 * Checks reading names and depths from etcd key paths, and refusing paths that cannot be read.
 */
package com.dravetor.cannon.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EtcdPathKeyUtilsTest {

    private static final String ROOT = "/service/cannon/1/sharding";
    private static final String STATE = ROOT + "/0/localhost:9090/state";

    @Test
    public void readsNamesAndDepthOfKeys() {
        assertEquals("state", EtcdPathKeyUtils.getNodeName(STATE));
        // Level 0 is the last name itself, level 1 its parent, level 2 the shard.
        assertEquals("state", EtcdPathKeyUtils.getFatherNodeName(STATE, 0));
        assertEquals("localhost:9090", EtcdPathKeyUtils.getFatherNodeName(STATE, 1));
        assertEquals("0", EtcdPathKeyUtils.getFatherNodeName(STATE, 2));
        assertEquals("service/cannon", EtcdPathKeyUtils.removeStartingSlash("/service/cannon"));
        assertEquals("service/cannon", EtcdPathKeyUtils.removeStartingSlash("service/cannon"));
        // The key lies three names below the root: 0, localhost:9090 and state.
        assertEquals(3, EtcdPathKeyUtils.getDepth(ROOT, STATE));
        // A trailing slash on the root and missing or trailing slashes on the key are ignored, so
        // shard 0 is one level down.
        assertEquals(1, EtcdPathKeyUtils.getDepth(ROOT + "/", "service/cannon/1/sharding/0/"));
    }

    @Test
    public void refusesKeysItCannotRead() {
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getNodeName(" "));
        // A name with no slash is refused.
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getNodeName("state"));
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getFatherNodeName("", 0));
        // /a/b has names for levels 0 and 1 only.
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getFatherNodeName("/a/b", 2));
        // A key shorter than the root is refused.
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getDepth(ROOT, "/service/cannon"));
        // A key outside the root is refused.
        assertThrows(IllegalArgumentException.class, () -> EtcdPathKeyUtils.getDepth(ROOT, "/service/other/1/sharding/0"));
    }
}
