/*
 * Replacement for the app's backend (see README): HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443, state in memory, seeded from stubs/server/data.
 */
package stubs.backend;

public final class BackendServer {

    private BackendServer() {
    }

    /** Starts both listeners once per JVM; later calls do nothing. */
    public static synchronized void start() {
        // TODO: filled in by the backend work
    }

    /** Drops all state and seeds it again from the data files. */
    public static synchronized void reset() {
    }

    /** The maintenance switch: while on, every endpoint answers 503. */
    public static synchronized void setMaintenance(boolean on) {
    }

    public static void main(String[] args) {
        start();
    }
}
