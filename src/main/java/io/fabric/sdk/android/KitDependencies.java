package io.fabric.sdk.android;

/**
 * The kit classes (or interfaces) that a kit needs to be initialized before it.
 */
public interface KitDependencies {
    Class<?>[] getClasses();
}
