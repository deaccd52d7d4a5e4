/*
 * Completes a future that the tests wait on, where Capacitor sends the result back to the web
 * side.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Capacitor's PluginCall: one call from the web side, its options and its outcome. */
public class PluginCall {
    private final JSObject options;
    public final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String key) {
        return options.opt(key) instanceof String value ? value : null;
    }

    public Integer getInt(String key, Integer defaultValue) {
        return options.opt(key) instanceof Integer value ? value : defaultValue;
    }

    /** The bridge lets go of a call once it has its outcome. */
    public boolean isReleased() {
        return outcome.isDone();
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        outcome.complete(data);
    }

    public void reject(String message) {
        outcome.completeExceptionally(new Exception(message));
    }
}
