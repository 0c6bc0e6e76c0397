/*
 * Stand-in for Play services' ResultCallback.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Result result);
}
