/*
 * Stand-in for the Facebook SDK's ProfileTracker. The stand-in SDK keeps no profile, so kG()
 * (profile changed) is never called.
 */
package unnamed;

public abstract class ProfileTracker {

    public ProfileTracker() {
    }

    protected abstract void kG();
}
