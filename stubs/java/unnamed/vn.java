/*
 * Stand-in for the reward item that the ads SDK hands to vp.a when a video was watched.
 */
package unnamed;

public class vn {
}
