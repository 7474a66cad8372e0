/* Stand-in for the ad SDK's native ad error (see StandInAdServer). */
package com.heytap.msp.mobad.api.params;

public final class NativeAdError {
    public final int code;
    public final String msg;

    public NativeAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "NativeAdError{code=" + code + ",msg=" + msg + "}";
    }
}
