package com.dalvato.utils;

/**
 * Base64 of byte arrays, by commons-codec (these two methods exist in every version of it, also
 * in the old one some Android frameworks carry).
 */
public class Base64 {

    public static byte[] encodeBase64(byte[] a_Data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(a_Data);
    }

    public static byte[] decodeBase64(byte[] a_Data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(a_Data);
    }
}
