/*
 * Stand-in for a second Play services API that the login screen adds to its ApiClient. Nothing
 * calls it.
 */
package unnamed;

public final class AdditionalApi {

    public static final Object API = new Object();

    private AdditionalApi() {
    }
}
