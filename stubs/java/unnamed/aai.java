/*
 * Stand-in for Play services' Result (obfuscated name; a marker): Result and ApiResult.
 */
package unnamed;

public interface aai extends Result, ApiResult {
}
