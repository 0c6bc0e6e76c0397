/*
 * Stand-in for Play services' API holder; only its connection type is used.
 */
package unnamed;

public final class ServiceApi {

    private ServiceApi() {
    }

    /** The connection a call runs on, handed to ApiCall.onExecute. */
    public interface Connection {
    }
}
