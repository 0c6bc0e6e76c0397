/*
 * Stand-in for the Facebook SDK's HttpMethod (obfuscated name).
 */
package unnamed;

public enum pm {
    GET
}
