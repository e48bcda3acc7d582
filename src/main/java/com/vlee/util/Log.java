/*
 * Both methods print the text to standard output; neither level is filtered.
 */
package com.vlee.util;

public class Log
{
    public static void printDebug(String str)
    {
        System.out.println(str);
    }

    public static void printVerbose(String str)
    {
        System.out.println(str);
    }
}
