/*
 * Stand-in for Cast's AdBreakInfo: one ad break of the media. Only carried, never read.
 */
package com.google.android.gms.cast;

public final class AdBreakInfo {
}
