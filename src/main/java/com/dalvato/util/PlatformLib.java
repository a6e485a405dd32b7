/*
 * Static helpers: Boolean conversion delegated to java.lang.Boolean, and dotted-name shortening.
 */
package com.dalvato.util;

public class PlatformLib
{
    
    public static class Boolean
    {
        public static boolean parseBoolean(String aValue)
        {
            // Fully qualified because this nested class shadows java.lang.Boolean here.
            return java.lang.Boolean.parseBoolean(aValue);
        }

        public static String toString(boolean b)
        {
            return java.lang.Boolean.toString(b);
        }
    }

    
    public static String getSimpleName(String a_Name)
    {
        int i = a_Name.lastIndexOf('.');
        // "a.b.C" yields "C"; names without a dot come back unchanged.
        return i >= 0 ? a_Name.substring(i+1) : a_Name;
    }

}
