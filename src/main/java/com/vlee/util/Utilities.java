/*
 * Treats null and zero-length strings alike; QueryObject uses it to skip blank conditions.
 */
package com.vlee.util;

public class Utilities
{
    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.isEmpty();
    }
}
