/*
 * Stand-in for a second Play services API that the login, terms and dashboard screens add to
 * their GoogleApiClient. Nothing calls it.
 */
package unnamed;

public final class AdditionalApi {

    public static final Object API = new Object();

    private AdditionalApi() {
    }
}
