// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

/** State of a permission alias: all of its permissions granted, or not yet. */
public enum PermissionState {
    GRANTED,
    PROMPT
}
