package com.dalvato.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of some data.
 */
public class MD5
{
    private byte[] mDigest;

    /**
     * Computes the digest of the data.
     * @param a_Data the data.
     */
    public MD5(byte[] a_Data)
    {
        try
        {
            mDigest = MessageDigest.getInstance("MD5").digest(a_Data);
        }
        catch (NoSuchAlgorithmException ex)
        {
            mDigest = null;
        }
    }

    /**
     * @return the digest, or null when the platform has no MD5.
     */
    public byte[] getDigest()
    {
        return mDigest;
    }
}
