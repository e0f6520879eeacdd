/*
 * Compares two strings ignoring case; two nulls count as equal.
 */
package com.dravovio.eva.client;

public final class StringUtils {
    public static boolean equalsNullSafe(String lhs, String rhs) {
        return lhs != null ? lhs.equalsIgnoreCase(rhs) : rhs == null;
    }
}
