/*
 * Returns the name unchanged; makeRequest sends it as the mid field.
 */
package com.bravalio.platform.android;

public class XinydMid {
    public static String mid(String name) {
        return name;
    }
}
