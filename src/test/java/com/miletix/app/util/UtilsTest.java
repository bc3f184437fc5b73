/*
 * Checks three utility rules under Robolectric: both MD5 signers give the same uppercase digest
 * over sorted, non-empty fields other than the signature ones; XML maps survive a round trip,
 * while external entities stay unresolved; and the authinfo cache drops entries that have expired.
 */
package com.miletix.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** 签名、XML、authinfo 缓存的规则 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5SignFollowsTheRule() {
        Map<String, String> p = new HashMap<>();
        p.put("b", "2");
        p.put("c", "中");
        p.put("a", "1");
        p.put("empty", "");
        p.put("sign", "OLD");
        p.put("sign_type", "MD5");
        // MD5("a=1&b=2&c=中&key=K")，大写
        assertEquals("2C94774132A98CF1C15D991C15091B0A", SignUtils.leshuaMD5Sign(p, "K"));
        assertEquals("2C94774132A98CF1C15D991C15091B0A", SignUtils.wxMD5Sign(p, "K"));
        // Two calls in a row must differ, so the nonce cannot be a fixed value.
        assertNotEquals(SignUtils.generateNonceStr(), SignUtils.generateNonceStr());
    }

    @Test
    public void xmlRoundTripAndNoExternalEntities() throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", "x<y & z>");
        m.put("b", "中文门店");
        // The round trip holds only if this CDATA terminator inside a value is escaped or split.
        m.put("c", "]]>end");
        assertEquals(m, XmlUtils.xmlToMap(XmlUtils.mapToXml(m)));

        String xxe = "<!DOCTYPE xml [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><xml><a>&e;</a><b>v</b></xml>";
        Map<String, String> r = XmlUtils.xmlToMap(xxe);
        // The external entity must expand to nothing rather than the file's contents, and parsing
        // of the other elements must still go on.
        assertEquals("", r.get("a"));
        assertEquals("v", r.get("b"));
    }

    @Test
    public void authInfoCacheExpiresAndEvicts() {
        AuthInfoCache cache = AuthInfoCache.getInstance();
        // The cache is a shared singleton, so it is cleared first to keep entries from other tests
        // out of the size counts.
        cache.clear();
        cache.put("D1", "A1", 100);
        cache.put("D2", "A2", -1);
        assertEquals("A1", cache.get("D1"));
        // The expired D2 entry still counts until it is read, and that read removes it, so the
        // size drops to 1.
        assertEquals(2, cache.size());
        assertNull(cache.get("D2"));
        assertEquals(1, cache.size());
        cache.evict("D1");
        assertNull(cache.get("D1"));
        assertTrue(cache.size() == 0);
    }
}
