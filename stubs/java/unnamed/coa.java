/*
 * Stand-in for a second Play services API token (obfuscated names) that screens add to their
 * client. Nothing calls it.
 */
package unnamed;

public final class coa {

    public static final Object aDB = new Object();

    private coa() {
    }
}
