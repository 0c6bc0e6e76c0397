/*
 * Stand-in for Cast's request callback: how a media command's answer reaches its caller.
 */
package unnamed;

public interface RequestCallback {
    /** The request was dropped before the device answered it. */
    void onFailure();

    /** The device (or the channel) answered with this code and data. */
    void onResult(int statusCode, Object data);
}
