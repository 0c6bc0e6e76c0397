/*
 * Stand-in for the Facebook SDK's GraphResponse (obfuscated name). Nobody reads it.
 */
package unnamed;

public final class pl {
}
