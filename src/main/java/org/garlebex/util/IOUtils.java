/*
 * Treats null and zero-length strings as empty; a string of spaces is not empty.
 */
package org.garlebex.util;

public final class IOUtils {
    private IOUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
