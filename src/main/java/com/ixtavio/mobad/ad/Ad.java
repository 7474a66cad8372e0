/*
 * An ad with a validity check, a state, and destroy.
 */
package com.ixtavio.mobad.ad;

public interface Ad {
    boolean isValid();

    void destroy();

    int getState();
}
