/*
 * Starts the Capacitor bridge activity unchanged, with no added setup.
 */
package com.almelia.agent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
