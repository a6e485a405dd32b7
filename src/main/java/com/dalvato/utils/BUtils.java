package com.dalvato.utils;

import com.dalvato.tools.DateTools;
import com.dalvato.tools.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helpers of the sync engine: UTC dates (by DateTools and Utils), hashes, splitting and hex.
 */
public class BUtils {

    /**
     * @param a_Date "yyyyMMddTHHmmssZ" (GMT), "yyyyMMddTHHmmss" or "yyyyMMdd" (local time)
     */
    public static Date UTCToDate(String a_Date) {
        return DateTools.UTCToDate(a_Date);
    }

    /**
     * @return the time in GMT as "yyyyMMddTHHmmssZ"
     */
    public static String dateToUTC(long a_Time) {
        return DateTools.dateToUTC(new Date(a_Time));
    }

    /**
     * @param a_GmtOnly the device keeps the date in GMT, otherwise in local time
     * @param a_OldEncoding the device's old vObject encoding; it writes dates the same way
     * @param a_DateOnly only "yyyyMMdd"
     */
    public static String dateToUTC(long a_Time, boolean a_GmtOnly, boolean a_OldEncoding,
            boolean a_DateOnly) {
        String utc = DateTools.dateToUTC(new Date(a_Time), a_GmtOnly);
        return a_DateOnly ? utc.substring(0, 8) : utc;
    }

    /**
     * @return the date in GMT as "yyyyMMddTHHmmssZ"
     */
    public static String toUtc(Date a_Date) {
        return Utils.toUtc(a_Date.getTime());
    }

    /**
     * Split a string at each separator; empty parts are kept only if a_KeepEmpty.
     * 
     * @return null for a null string
     */
    public static String[] split(String a_String, char a_Separator, boolean a_KeepEmpty) {
        if (a_String == null) {
            return null;
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int end;
        do {
            end = a_String.indexOf(a_Separator, start);
            String part = a_String.substring(start, end == -1 ? a_String.length() : end);
            if (a_KeepEmpty || part.length() > 0) {
                parts.add(part);
            }
            start = end + 1;
        } while (end != -1);
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * @return the decimal value of the text, 0 if it is not a number
     */
    public static long toLong(String a_Value) {
        try {
            return Long.parseLong(a_Value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Add a string (null counts as 0) to a hash.
     */
    public static int createHash(int a_Hash, String a_Value) {
        return combineHash(a_Hash, a_Value == null ? 0 : a_Value.hashCode());
    }

    /**
     * Add a value to a hash.
     */
    public static int combineHash(int a_Hash, int a_Value) {
        return 31 * a_Hash + a_Value;
    }

    /**
     * @return the bytes as hexadecimal digits, two a byte, nothing between them
     */
    public static String bytesToHexaRaw(byte[] a_Data) {
        StringBuilder hex = new StringBuilder(a_Data.length * 2);
        for (byte b : a_Data) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
