/*
 * Stand-in for Play services' Result under a second name (a marker).
 */
package unnamed;

public interface ApiResult {
}
