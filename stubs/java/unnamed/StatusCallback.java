/*
 * Stand-in for Play services' result callback of a PendingCall.
 */
package unnamed;

public interface StatusCallback {
    void onResult(StatusResult result);
}
