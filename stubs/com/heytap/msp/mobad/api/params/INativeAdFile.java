/* Stand-in for the ad SDK's ad file (see StandInAdServer). */
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}
