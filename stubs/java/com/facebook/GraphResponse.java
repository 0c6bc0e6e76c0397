/*
 * Stand-in for the Facebook SDK's GraphResponse. Nobody reads it.
 */
package com.facebook;

public final class GraphResponse {
}
