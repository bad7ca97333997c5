/*
 * Hosts the app's Capacitor bridge activity with no added behaviour.
 */
package com.alsatra.motion;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
