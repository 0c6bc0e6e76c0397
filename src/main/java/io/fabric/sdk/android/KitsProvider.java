/*
 * Implemented by a kit that brings further kits; Fabric.addKits registers them recursively next to
 * it.
 */
package io.fabric.sdk.android;

import java.util.Collection;

public interface KitsProvider {
    Collection<? extends Kit> getKits();
}
