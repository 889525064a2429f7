/* Stand-in for Capacitor's PermissionState (Capacitor's Android bridge). */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
