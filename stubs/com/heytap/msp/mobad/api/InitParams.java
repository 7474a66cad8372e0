/* Stand-in for the ad SDK's init parameters (see StandInAdServer). */
package com.heytap.msp.mobad.api;

public final class InitParams {
    final boolean debug;

    private InitParams(boolean debug) {
        this.debug = debug;
    }

    public static final class Builder {
        private boolean debug;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public InitParams build() {
            return new InitParams(debug);
        }
    }
}
