/*
 * Stand-in for Cast's request tracker: waits for the answer to one request id.
 */
package unnamed;

public interface RequestTracker {
    void handleResult(long requestId, int statusCode, Object data);
}
