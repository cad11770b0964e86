/*
 * Exposes a single public static int constant, _all, whose value is zero.
 */
package com.quatator.app;

public class BR {
    public static final int _all = 0;
}
