/*
 * Stand-in for the Facebook SDK's LoginManager (obfuscated name): mb() gets the manager, mc()
 * logs out, clearing the current token and account.
 */
package unnamed;

public final class qx {

    private qx() {
    }

    public static void mb() {
    }

    public static void mc() {
        AccountStore.logOutFacebook();
    }
}
