package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor's annotation: marks a method that the web side may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
