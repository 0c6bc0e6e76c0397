/*
 * Stand-in for Play services' ConnectionResult. The stand-in client never fails to connect,
 * so nothing reads it.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
