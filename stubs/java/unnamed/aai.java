/*
 * Stand-in for Play services' Result (obfuscated name; a marker).
 */
package unnamed;

public interface aai {
}
