package com.getcapacitor;

import org.json.JSONArray;

/** Stand-in for Capacitor's JSArray: a JSON array handed to the web side. */
public class JSArray extends JSONArray {}
