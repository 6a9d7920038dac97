/*
 * Signs a parameter map with MD5. Every value is appended in the order map.keySet() iterates, then
 * saltA is added at the end, and the digest is returned as 32 lowercase hex characters. saltA is
 * computed once at class initialisation from three key relay results. Only values enter the hash,
 * so two maps with the same values in the same iteration order sign alike, and the receiving side
 * must rebuild the string in that same order.
 */
package com.ralrino.sign;

import com.ralrino.config.AlphaKeyRelay;
import com.ralrino.config.BetaKeyRelay;
import com.ralrino.config.DeltaKeyRelay;
import com.ralrino.config.EpsilonKeyRelay;
import com.ralrino.config.LambdaKeyHolder;
import com.ralrino.config.ZetaKeyRelay;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

public class ParamSigner {
    private static String keyOne = "KJKHUBD5456DSADFAF784";
    private static String keyTwo = "54DFdfdGG547EFSWFGGSEER";
    private static String keyThree = "fdsfFGFBTDS4546HTGHRTGBH";

    private static String saltA = AlphaKeyRelay.resolveKey() +
                                  DeltaKeyRelay.resolveKey() +
                                  ZetaKeyRelay.resolveKey();

    private static String saltB = AlphaKeyRelay.resolveKey() +
                                  ZetaKeyRelay.resolveKey() +
                                  LambdaKeyHolder.resolveKey();

    private static String saltC = BetaKeyRelay.resolveKey() +
                                  DeltaKeyRelay.resolveKey() +
                                  EpsilonKeyRelay.resolveKey();

    // MD5 of all values in key-set order, salted with saltA
    public static String sign(Map<String, String> map){

        Set<String> set= map.keySet();

        keyOne = saltA;
        keyTwo = saltC;

        String temp="";
        for (String k :set) {
            // A null value contributes the text null; with an empty map the signature covers saltA
            // only.
            temp = temp + map.get(k);
        }

        keyOne = saltA;
        keyThree = keyOne;
        String signSource = temp + saltA;
        saltB = keyThree;
        keyTwo = saltB;
        keyThree = keyTwo;

        return md5(signSource);
    }

    private static String md5(String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes("utf-8"));
            return toHex(digest.digest());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Any failure to get the MD5 digest or to encode as UTF-8 yields an empty string instead
        // of a thrown exception.
        return "";
    }

    private static String toHex(byte[] digest) {
        StringBuffer buf = new StringBuffer("");
        int i = 0;
        for (i = 0; i < digest.length; i++) {
            int val = digest[i];
            // Negative bytes are shifted into 0..255 and values under 16 get a leading zero, so
            // each byte takes two characters: -16 becomes f0 and 5 becomes 05.
            if (val < 0) val += 256;
            if (val < 16) buf.append("0");
            buf.append(Integer.toHexString(val));
        }
        return buf.toString();
    }



}
