/*
 * Stand-in for Play services' ResultCallback under a second name.
 */
package unnamed;

public interface ResultListener {
    void onResult(ApiResult result);
}
