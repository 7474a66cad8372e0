/*
 * A null-or-empty test for strings; whitespace counts as content.
 */
package com.ixtavio.cmn.an.text;

public final class StringTool {
    private StringTool() {
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
