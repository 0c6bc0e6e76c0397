/*
 * Stand-in for the ads SDK's ad request, built with new rr.a().mA().
 */
package unnamed;

public class rr {

    public static class a {
        public rr mA() {
            return new rr();
        }
    }
}
