package io.fabric.sdk.android;

import android.content.Context;

import java.util.Collection;

/**
 * The identity of this installation, which Fabric builds and hands to each kit it prepares.
 */
public final class IdManager {

    public IdManager(Context context, String packageName, String versionName, Collection<Kit> kits) {
    }
}
