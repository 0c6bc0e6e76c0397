/*
 * Stand-in for Play services' pending result: a call whose result arrives later.
 */
package unnamed;

public interface PendingCall<T> {
    void setCallback(StatusCallback callback);
}
