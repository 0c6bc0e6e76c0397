/*
 * Stand-in for the Fabric SDK's UnmetDependencyException: thrown when a kit names a kit class as a
 * dependency and no kit of that class is registered.
 */
package io.fabric.sdk.android.services.concurrency;

public class UnmetDependencyException extends RuntimeException {
    public UnmetDependencyException(String message) {
        super(message);
    }
}
