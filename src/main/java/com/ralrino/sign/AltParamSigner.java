/*
 * Produces a 32-character lowercase hex MD5 signature over a parameter map. Values are
 * concatenated in the map's key-set iteration order, a salt built once at class load from three
 * key table lookups is appended, and the result is hashed. Keys themselves are not hashed. For a
 * HashMap the order is that map's internal order, so a verifier must concatenate in the same
 * order.
 */
package com.ralrino.sign;

import com.ralrino.c.KeyTableC;
import com.ralrino.c.KeyTableD;
import com.ralrino.c.KeyTableE;
import com.ralrino.c.KeyTableG;
import com.ralrino.c.KeyTableH;
import com.ralrino.c.KeyTableI;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

public class AltParamSigner {
    private static String altKeyOne = "KJKHUBD5456DSADFAF784";
    private static String altKeyTwo = "54DFdfdGG547EFSWFGGSEER";
    private static String altKeyThree = "fdsfFGFBTDS4546HTGHRTGBH";

    private static String altSaltA = KeyTableD.getKey() +
                                  KeyTableG.getKey() +
                                  KeyTableI.getKey();

    private static String altSaltB = KeyTableD.getKey()+
                                  KeyTableI.getKey()+
                                     KeyTableC.getKey();

    private static String altSaltC = KeyTableE.getKey()+
                                  KeyTableG.getKey()+
                                  KeyTableH.getKey();

    // MD5 of all values in key-set order, salted with altSaltA
    public static String sign(Map<String, String> map){

        Set<String> set= map.keySet();

        altKeyOne = altSaltA;
        altKeyTwo = altSaltC;

        String temp="";
        for (String k :set) {
            // String concatenation turns a null value into the text null, and an empty map signs
            // the salt alone.
            temp = temp + map.get(k);
        }

        altKeyOne = altSaltA;
        altKeyThree = altKeyOne;
        String signSource = temp + altSaltA;
        altSaltB = altKeyThree;
        altKeyTwo = altSaltB;
        altKeyThree = altKeyTwo;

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
        // Reached only when the digest cannot be created or the encoding fails, so callers get an
        // empty signature rather than an exception.
        return "";
    }

    private static String toHex(byte[] digest) {
        StringBuffer buf = new StringBuffer("");
        int i = 0;
        for (i = 0; i < digest.length; i++) {
            int val = digest[i];
            // Maps the signed byte to 0..255 and pads single digits: byte -1 becomes 255, written
            // ff, and byte 10 becomes 0a.
            if (val < 0) val += 256;
            if (val < 16) buf.append("0");
            buf.append(Integer.toHexString(val));
        }
        return buf.toString();
    }



}
