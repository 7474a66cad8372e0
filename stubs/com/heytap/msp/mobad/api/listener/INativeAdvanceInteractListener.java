/* Stand-in for the ad SDK's advanced native ad interaction listener (see StandInAdServer). */
package com.heytap.msp.mobad.api.listener;

public interface INativeAdvanceInteractListener {
    void onClick();

    void onError(int code, String msg);

    void onShow();
}
