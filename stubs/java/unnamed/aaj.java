/*
 * Stand-in for Play services' ResultCallback (obfuscated names).
 */
package unnamed;

public interface aaj<R extends aai> {
    void a(R result);
}
