/*
 * The stub bridge sets context directly on each plug-in.
 */
package com.getcapacitor;

import android.content.Context;

/** Stand-in for Capacitor's Plugin: the base of a plug-in that a BridgeActivity loads. */
public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
