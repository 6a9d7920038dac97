/*
 * Holds ParamSigner and AltParamSigner to the same rules. A sign is 32 lowercase hex digits and
 * depends only on the values joined in key order. It is not the bare MD5 of those values, and the
 * two signers give different signs for the same input.
 */
package com.ralrino.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class SignerTest {

    /**
     * Puts alternating keys and values into a TreeMap, so keys come out sorted whatever order they
     * were given in. An odd count throws at the last key.
     */
    private static Map<String, String> values(String... keysAndValues) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void bothSignersHashTheValuesInKeyOrderWithTheirOwnSalt() throws Exception {
        for (boolean alt : new boolean[] {false, true}) {
            // In key order, b=2,a=1 reads a then b, so the joined values are "12", the same as the
            // single value k=12.
            String sign = alt ? AltParamSigner.sign(values("b", "2", "a", "1")) : ParamSigner.sign(values("b", "2", "a", "1"));
            assertTrue(sign, sign.matches("[0-9a-f]{32}"));
            // only the values count, joined in key order
            assertEquals(sign, alt ? AltParamSigner.sign(values("k", "12")) : ParamSigner.sign(values("k", "12")));
            assertNotEquals(sign, alt ? AltParamSigner.sign(values("k", "21")) : ParamSigner.sign(values("k", "21")));
            // salted: not the bare MD5 of the values
            String bare = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("12".getBytes("utf-8"))));
            assertNotEquals(bare, sign);
        }
        assertNotEquals(ParamSigner.sign(values("k", "12")), AltParamSigner.sign(values("k", "12")));
    }
}
