/*
 * An error code with its message, as template ad render failures report it.
 */
package com.ixtavio.mobad.ad.nativetemplet;

public final class AdError {
    public int code;
    public String msg;

    public AdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ",msg=" + msg + "}";
    }
}
