/*
 * Stand-in for Play services' Result (a marker for what a pending result delivers).
 */
package unnamed;

public interface Result {
}
